/*
 * Fills rchar, wchar and the OS thread id of each thread row on Solaris from the native per-thread
 * counters in Agent. Row i matches position i in osThreadIds, and each row's three columns are
 * cleared before the native calls, so a failing thread leaves nulls and the loop moves on.
 */
package com.oracle.deepdive.javaagent.osproc;

import zenteto.Agent;
import zenteto.AgentLogger;

import java.util.logging.Level;

public class OSProcessHandlerSolarisImpl extends OSProcessHandler {
	
	public OSProcessHandlerSolarisImpl(String input_pid) { 
		super(input_pid);
	}
	
    private static AgentLogger log = AgentLogger
            .getInstance(OSProcessHandlerSolarisImpl.class);

	public void fillIODetails(long[] osThreadIds, String[][] threadInfo) {
        Long osTid = null;
        int i = 0;
        for (long l : osThreadIds) {
            osTid = l;
            // Cleared outside the try, so a row too short or missing throws out of the method
            // instead of being logged.
            threadInfo[i][6] = null;
            threadInfo[i][7] = null;
            threadInfo[i][10] = null;
            try {
                // The id is narrowed to int for the native call, so values above Integer.MAX_VALUE
                // wrap.
                long rcharVal = Agent
                        .getTotalReadCharPerThread(osTid.intValue());
                long wcharVal = Agent
                        .getTotalWriteCharPerThread(osTid.intValue());
                threadInfo[i][6] = rcharVal + "";
                threadInfo[i][7] = wcharVal + "";
                threadInfo[i][10] = osTid + "";
            } catch (Exception e) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(" Exception while processing IO for Solaris "
                            + e.getMessage());
                }
            }
            i++;
        }
    }

}
