/*
 * Contract for controlling flight recordings: timed dumps, listing, starting and stopping
 * recordings, and copying recording data to files.
 */
package com.oracle.deepdive.javaagent.jfr;

public interface JFRHandler {
	
    public int makeJfrDump(String destination, int timeToRecord);
    public String getJFRList();
    public int dumpDefaultJfr(String destination,String recordingName);
    public String stopJFR(String RecordingName, Boolean close);
    public String startJFR(String recordingName,String config,long duration,long maxAge,long maxSize);

}
