/*
 * Gives the instrumentation API the current thread's OS id and a snapshot of its timing and
 * resource counters. Each snapshot is a new map keyed by the COUNTER_KEY constants, holding raw
 * readings rather than differences. The ThreadMXBean is fetched lazily and cached statically;
 * cleanLogger releases the logger and drops the cached bean, so the next snapshot fetches the bean
 * again.
 */
package zenteto;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

/**
 * This class implements the JvmdInstrumentationAgentJamagentApi API.
 */
public class JvmdInstrumentationAgentZentetoApiImpl implements JvmdInstrumentationAgentJamagentApi {
	private static ThreadMXBean threads = null;
	private static AgentLogger log = AgentLogger.getInstance(JvmdInstrumentationAgentZentetoApiImpl.class);

	// list of few resources and time keys used to identify specific values
	public static final int COUNTER_KEY_DURATION = 1;
	public static final int COUNTER_KEY_CPU_TIME = 2;
	public static final int COUNTER_KEY_USER_TIME = 3;
	public static final int COUNTER_KEY_BYTES_ALLOCATED = 4;
	public static final int COUNTER_KEY_MIN_DURATION = 5;
	public static final int COUNTER_KEY_MAX_DURATION= 6;
	
	
	
	
	public long getCurrentThreadOsId() {
		return Agent.getCurrentThreadOsId();
	}

	public static void cleanLogger() {
		if (log != null) {
			log.releaseLogger();
		}
		log = null;
		threads = null;
	}
	
	/**
	 * get resources utilization and time performance countes for the current thread
	 */
	public Map<Integer,Long> getTimesAndResourcesCountersForCurrentThread() {
		if (threads == null) {
			threads = ManagementFactory.getThreadMXBean();
		}
		
		long cpuTime = threads.getCurrentThreadCpuTime();
		// CPU time is left in nanoseconds, but user time is converted to milliseconds, so
		// 5,000,000 ns is stored as 5.
		long userTime = threads.getCurrentThreadUserTime() / 1000000; //userTimes are in nanoseconds
		// An absolute nanoTime reading, only meaningful when compared with another reading.
		long time = System.nanoTime();
		
		Map<Integer, Long> countersDelta = new HashMap<Integer,Long>();
		
		
		countersDelta.put(COUNTER_KEY_DURATION, time);
		countersDelta.put(COUNTER_KEY_CPU_TIME, cpuTime);	
		countersDelta.put(COUNTER_KEY_USER_TIME, userTime);
		long bytesAllocated = ThreadResourceUtilization.getThreadsMemoryUtilization(Thread.currentThread().getId());
		countersDelta.put(COUNTER_KEY_BYTES_ALLOCATED, bytesAllocated);
				
		return countersDelta;
	}
}
