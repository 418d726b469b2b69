package zenteto;

import com.oracle.deepdive.javaagent.osproc.OSProcessHandler;
import com.oracle.deepdive.javaagent.osproc.OSProcessHandlerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * CPU, memory and I/O columns of the thread rows of a poll. Row i describes threads[i] and has
 * COLUMNS columns: 0 total CPU time (ms), 1 CPU time in this round (ms), 2 CPU use in this round
 * (%), 3 total bytes allocated, 4 bytes allocated in this round, 5 length of the round (ms),
 * 6 rchar, 7 wchar and 10 OS thread id (from the OS process handler). Columns 8, 9 and 11 to 17
 * stay null here; ExtDataProviders fills them from request data. A column that cannot be
 * computed stays null.
 */
public class ThreadResourceUtilization {

	static final int COLUMNS = 18;

	/**
	 * CPU nanoseconds and allocated bytes of each thread id in the previous round.
	 */
	private static Map<Long, long[]> lastRoundCounters = new HashMap<Long, long[]>();

	/**
	 * thisRoundTime[i] is the time of this round's sample of threads[i] in ms, lastRoundTime[i]
	 * the time of its previous sample as a decimal string, or null when the thread was not in the
	 * previous round. Round deltas need both.
	 */
	public static synchronized String[][] getThreadResourceUtilization(Object[] threads, long[] thisRoundTime,
			String[] lastRoundTime) {
		String[][] rows = new String[threads.length][COLUMNS];
		long[] osThreadIds = new long[threads.length];
		Map<Thread, Long> bciOsThreadIds = null;
		if (ExtDataProviders.isBCILoaded()) {
			bciOsThreadIds = ExtDataProviders.getJvmdInstrumentationAgent().getThreadOsIds();
		}
		Map<Long, long[]> thisRoundCounters = new HashMap<Long, long[]>();

		for (int i = 0; i < threads.length; i++) {
			Thread thread = (Thread) threads[i];
			long id = thread.getId();
			long cpuTime = -1;
			if (Args.collectThreadCPUUtilizationData && JVMDiagnosticsMetrics.isThreadCpuTimeSupported) {
				cpuTime = JVMDiagnosticsMetrics.tb.getThreadCpuTime(id);
			}
			long bytes = Args.collectThreadMemoryAllocationData ? getThreadsMemoryUtilization(id) : -1;
			long[] last = lastRoundCounters.get(id);
			thisRoundCounters.put(id, new long[] {cpuTime, bytes});

			long roundMillis = -1;
			if (last != null && lastRoundTime[i] != null) {
				roundMillis = thisRoundTime[i] - Long.parseLong(lastRoundTime[i]);
				rows[i][5] = String.valueOf(roundMillis);
			}
			if (cpuTime >= 0) {
				rows[i][0] = String.valueOf(cpuTime / 1000000);
				if (roundMillis > 0 && last[0] >= 0) {
					long roundCpuMillis = (cpuTime - last[0]) / 1000000;
					rows[i][1] = String.valueOf(roundCpuMillis);
					rows[i][2] = String.format("%.2f", 100.0 * roundCpuMillis / roundMillis);
				}
			}
			if (bytes >= 0) {
				rows[i][3] = String.valueOf(bytes);
				if (roundMillis > 0 && last[1] >= 0) {
					rows[i][4] = String.valueOf(bytes - last[1]);
				}
			}
			Long osThreadId = bciOsThreadIds != null ? bciOsThreadIds.get(thread) : null;
			osThreadIds[i] = osThreadId != null ? osThreadId.longValue() : 0;
		}
		lastRoundCounters = thisRoundCounters;

		OSProcessHandler handler = OSProcessHandlerFactory.getOSProcessHandler(OSData.getProcessId());
		if (handler != null) {
			handler.fillIODetails(osThreadIds, rows);
		}
		return rows;
	}

	/**
	 * Bytes allocated so far by the thread, or -1 when the JVM does not measure it.
	 */
	public static long getThreadsMemoryUtilization(long threadId) {
		if (!JVMDiagnosticsMetrics.isThreadMemUtilizationSupported
				|| !(JVMDiagnosticsMetrics.tb instanceof com.sun.management.ThreadMXBean)) {
			return -1;
		}
		return ((com.sun.management.ThreadMXBean) JVMDiagnosticsMetrics.tb).getThreadAllocatedBytes(threadId);
	}
}
