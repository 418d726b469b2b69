/*
 * Reads per-thread IO counters from /proc/<pid>/task/<tid>/io on Linux and writes rchar, wchar and
 * the OS thread id into each thread's row. For every thread, fillIODetails calls getIODetails,
 * which parses the file into a map and stores it in procHashMap; getRChar and getWChar then read
 * from that field. Because the getters read whatever getIODetails stored last, they must run right
 * after it for the same thread. Read, parse and lookup failures are logged at FINER and leave that
 * row's columns null.
 */
package com.oracle.deepdive.javaagent.osproc;

import zenteto.AgentLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class OSProcessHandlerLinuxImpl extends OSProcessHandler {
	/**
	 * Holds the counters of the thread parsed last; null before the first parse and while a parse
	 * is running.
	 */
	Map<String, Object> procHashMap = null;
    private static AgentLogger log = AgentLogger
            .getInstance(OSProcessHandlerLinuxImpl.class);
	
	public OSProcessHandlerLinuxImpl(String input_pid) {
		super(input_pid);
	}
	
    private Map<String, Object> getIODetails(long tid) {
        BufferedReader dis = null;
        procHashMap = null;
        // With pid "123" and tid 456 this becomes /proc/123/task/456/io.
        String procIOFile = "/proc/" + pid + "/task/" + tid + "/io";
        Map<String, Object> ioMap = new HashMap<String, Object>();
        try {
            dis = new BufferedReader(new FileReader(procIOFile));
            String procLine = dis.readLine();
            while (procLine != null) {
                try {
                    String[] arr = procLine.split(":");
                    // A line such as "rchar: 2048" gives key "rchar" and value 2048L; a line
                    // without a colon or with a non-numeric value throws, is logged and skipped.
                    ioMap.put(arr[0].trim(), Long.parseLong(arr[1].trim()));
                } catch (Exception e) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("Exception on parsing io file: "
                                + e.getMessage());
                    }
                }
                procLine = dis.readLine();
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("Exception on io process: " + e.getMessage());
            }
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e1) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Exception on closing buffered input: "
                            + e1.getMessage());
                }
            }
        }
        // Runs even when the file could not be opened, so procHashMap then holds an empty map
        // rather than null.
        procHashMap = ioMap;
        return ioMap;
    }
    
    public void fillIODetails(long[] osThreadIds, String[][] threadInfo) {
        Long osTid = null;
        int i = 0;
        // Row index i follows the position in osThreadIds, not the thread id.
        for (long l : osThreadIds) {
            osTid = l;
            try {
                // Clearing the columns first means a thrown exception leaves nulls instead of
                // values from an earlier fill of the same array.
                threadInfo[i][6] = null;
                threadInfo[i][7] = null;
                threadInfo[i][10] = null;
                // Ids of zero or less are not looked up.
                if (osTid > 0) {
                    getIODetails(osTid);
                    // so procHashMap is populated with IO metrics
                    threadInfo[i][6] = "" + getRChar();
                    threadInfo[i][7] = "" + getWChar();
                    threadInfo[i][10] = "" + osTid;
                } else {
                    threadInfo[i][6] = null;
                    threadInfo[i][7] = null;
                    threadInfo[i][10] = null;
                }
            } catch (Exception e) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(" Exception while processing IO for JDK " + e.getMessage());
                }
            }
            i++;
        }
    }
    
    /**
     * Returns the wchar counter from procHashMap; throws NullPointerException when the map is null
     * or lacks the key.
     */
    private long getWChar() {
        if (procHashMap == null) {
            return (Long) null;
        }
        if (procHashMap.containsKey(IO_WCHAR_PROP)) {
            return (Long) procHashMap.get(IO_WCHAR_PROP);
        } else {
            return (Long) null;
        }
    }
    
    private long getRChar() {
        if (procHashMap == null) {
            return (Long) null;
        }
        if (procHashMap.containsKey(IO_RCHAR_PROP)) {
            return (Long) procHashMap.get(IO_RCHAR_PROP);
        } else {
            return (Long) null;
        }
    }
}
