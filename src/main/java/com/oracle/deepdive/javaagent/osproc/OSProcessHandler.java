package com.oracle.deepdive.javaagent.osproc;

/**
 * Base for per-platform thread I/O readers. The pid string is used as given when a subclass builds
 * its OS paths.
 */
public abstract class OSProcessHandler {
	protected String pid;

    /**
     * Keys as they appear in the Linux per-thread io file.
     */
    public static final String IO_RCHAR_PROP = "rchar";
    public static final String IO_WCHAR_PROP = "wchar";
	
	public OSProcessHandler(String input_pid) {
		pid = input_pid;
	}
	
	/**
	 * Fills columns 6 (rchar), 7 (wchar) and 10 (OS thread id) of row i for osThreadIds[i].
	 * threadInfo needs at least as many rows as osThreadIds, each with 11 or more columns.
	 */
	public abstract void fillIODetails(long[] osThreadIds, String[][] threadInfo);
}
