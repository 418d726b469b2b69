/*
 * Keeps process-wide agent statistics in static fields and measures the CPU time and memory
 * allocation of the agent's own threads. A static initializer probes the platform ThreadMXBean
 * once and sets public support flags for per-thread CPU time, for the array form of
 * getThreadCpuTime, and for allocated-memory tracking found by reflection. Thread ids from
 * getJVMDAgentRunningThreadsIds feed the CPU and memory methods, which format their results with
 * two decimals. The memory rate is divided by getDuration, the minutes since this class was
 * loaded. The remaining accessors record times, byte counts, and poll and reconnect counts for the
 * manager link.
 */
package zenteto;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class contains some helper classes to support the collection of JVM Diagnostics MBeans Data.
 */
public class JVMDiagnosticsMetrics {
    /**
     * Shared by every static method here, including the static initializer.
     */
    private static AgentLogger log = AgentLogger.getInstance(JVMDiagnosticsMetrics.class);
    private static long reconnectCount = 0;
    private static double totalProcessingTime = 0;
    private static long pollCount = 0;
    private static long lastProcessingTime = 0;
    private static String lastRequestFromManager;
    private static long totalDataFromManager = 0;
    private static long totalDataFromAgent = 0;
    private static long lastDataFromAgentInBytes = 0;
    private static String lastCommunicationExceptionMessage;
    private static String lastCommunicationExceptionTime;
    private static String lastCommunicationSuccessTime;

    //Methods Names that are dynamically discovered using Java Reflection
    private static final String METHOD_GET_THREAD_MEM_UTILIZATION = "getThreadAllocatedBytes";
    private static final String METHOD_GET_THREAD_CPU_UTILIZATION = "getThreadCpuTime";
    private static final String METHOD_IS_THREAD_MEMORY_ENABLED = "isThreadAllocatedMemoryEnabled";
    private static final String METHOD_GET_ALL_THREADS_IDs = "getAllThreadIds";

    /**
     * The support flags and tb are filled in once by the static initializer and keep their
     * defaults if probing throws.
     */
    public static boolean isThreadCpuTimeSupported = false;
    public static boolean isAllhreadCpuTimeSupported = false;
    public static boolean isThreadMemUtilizationSupported = false;
    public static ThreadMXBean tb = null;

    private static SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a z");
    /**
     * Captured at class load, so getDuration measures from the first use of this class, not from
     * any agent call.
     */
    private static long agentStartTime = (new Date()).getTime();
    private static String agentStartTimeInString = formatter.format(new Date());

    public static final Object[] nullArguments = null;

    // Number formatters.
    private static final String DBL_FMT = "%.2f";

    /**
     * Resolved lazily by setMemUtilizationMethodID on the first memory query and then reused; it
     * stays null if the lookup fails, so each later query retries it.
     */
    private static Method memUtilizationMethodID = null;

    private static final String JVMD_AGENT_THR_PREFIX = "JVMD Agent";

    //Minute Value
    private static final double _ONE_MINTUTE_ = 60*1000;


    static {
        try {
            // If this call or the support check throws, the outer catch logs a warning and every
            // flag stays false.
            tb = ManagementFactory.getThreadMXBean();
            isThreadCpuTimeSupported = tb.isThreadCpuTimeSupported();
            if (isThreadCpuTimeSupported) {
                log.fine("Threads CPU Utilization stats collection is Enabled");
            }
            // Check if Version >= 7, Get All Threads support flag is enabled
            try{
                String javaVer = System.getProperties().getProperty("java.version");
                // Matches strings such as "1.7.0_80" or "1.8.0_292": "1." then 7 to 9, any
                // string whose first character is 2 to 9, or 10 to 19 such as "17.0.15".
                if (javaVer != null && (javaVer.matches("^1.[7-9].+|^[2-9].*|^1\\d.*"))) {
                    // Look for the official API - getThreadCpuTime(long[] ids);
                    Class[] argTypes = new Class[] { long[].class };
                    // getMethod throws NoSuchMethodException when the method is absent, so the
                    // inner catch, not the null test, is what leaves the flag false.
                    Method threadsCpuUtilzationMethodID = tb.getClass().getMethod(METHOD_GET_THREAD_CPU_UTILIZATION, argTypes);
                    if (threadsCpuUtilzationMethodID != null) {
                        isAllhreadCpuTimeSupported = true;
                    }
                }
            }
            catch (Exception ex) {
                log.warning("Get All Threads CPU utilization is NOT supported. " + ex.getMessage());
            }
            // Look up isThreadAllocatedMemoryEnabled() on the ThreadMXBean implementation
            Method[] methods = ManagementFactory.getThreadMXBean().getClass().getMethods();
            for (Method met : methods) {
                if (METHOD_IS_THREAD_MEMORY_ENABLED.equals(met.getName())) {
                    try {
                        met.setAccessible(true);
                        // To check if Thread Memory Utilization is enabled
                        isThreadMemUtilizationSupported = (Boolean)met.invoke(tb, (Object[])null);
                        if (isThreadMemUtilizationSupported) {
                            log.fine("Thread Memory Utilization stats collection is Enabled");
                        }
                        else {
                            log.fine("Thread Memory Utilization stats collection is Disabled");
                        }
                        // Stops at the first overload that answered.
                        break;
                    }
                    catch (Exception ex) {
                    }
                }
            }
            if (!isThreadMemUtilizationSupported) {
               log.fine("Thread Memory Utilization stats collection is NOT supported");
            }
        }
        catch (Exception ex) {
            log.warning("Failed to check supported Thread resource utilization calls. " + ex.getMessage());
        }
        memUtilizationMethodID = null;
    }

    private static void setMemUtilizationMethodID() {
       try {
            ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
            Class[] argTypes = new Class[] { long[].class };
            // Looks up the overload that takes a long[] of thread ids and returns one long per id.
            memUtilizationMethodID = mxBean.getClass().getMethod(METHOD_GET_THREAD_MEM_UTILIZATION, argTypes);
            memUtilizationMethodID.setAccessible(true);
        }
        catch (Exception ex) {
            log.warning("Exception while getting memUtilizationMethodID : " + ex.getMessage());
        }
    }

    /**
     * Get the agent communication and worker thread ids.
     */
    public static long[] getJVMDAgentRunningThreadsIds() {
        long[] threadIds = new long[]{AgentAttr.agentCommunicationThreadId, Agent.getAgentWorkerThreadId()};
        return threadIds;
    }

    /**
     * Logic is external for this call. Caller should use getDuration() to find elapsed time. 
     * JVMD Agent Active Threads Utilization. Need ThreadIds from - getJVMDAgentRunningThreadsIds()
     */
    public static String getJVMDAgentThreadsTotalCpuUtilizationInSec(long[] threadIds) {
        long threadUtilizationDelta = 0;
        try {
            for (long thrId : threadIds) {
                // getThreadCpuTime reports nanoseconds; if one id throws, the sum so far is still
                // formatted below.
                threadUtilizationDelta += tb.getThreadCpuTime(thrId);
            }
            log.fine("JVMD Agent Active Threads Utilization = " + threadUtilizationDelta);
        }
        catch (Exception ex) {
            log.warning("Failed to get JVMD Agent Threads CPU utilization, exception : " + ex.getMessage());
        }
        // Nanoseconds to seconds, for example 2,500,000,000 ns becomes "2.50".
        String jvmdAgentThrCpuUtilizationInSec = String.format(DBL_FMT, (threadUtilizationDelta * 1.0/(1_000_000_000)));
        return jvmdAgentThrCpuUtilizationInSec;
    }


    /**
     * Get the agent threads memory utilization thru JDK Internal APIs, in MB per minute.
     * Assuming threadIds are non-replicated.
     */
    public static String getJVMDAgentThreadsTotalMemoryUtilizationPerMin(long[] threadIds) {
        try {
            if (memUtilizationMethodID == null) {
                setMemUtilizationMethodID();
            }
            // Checked after the lazy lookup, so a failed lookup also returns "0".
            if (threadIds == null || threadIds.length == 0 || memUtilizationMethodID == null) {
                log.warning("JVMD Agent Thread Ids or Memory Method id is null");
                return "0"; // No threads or Id - no stats
            }
            // The long[] is wrapped in an Object[] so reflection passes it as the single argument
            // instead of spreading it.
            long[] memoryUtilizations = (long[])memUtilizationMethodID.invoke(tb, new Object[] { threadIds });
            long totalBytesAllocated = 0L;
            for (int i = 0; i < memoryUtilizations.length; i++) {
                totalBytesAllocated += memoryUtilizations[i];
            }
            double duration = getDuration();
            // With 30,000,000 bytes over 2.0 minutes this gives 15,000,000 per minute; when no
            // time has passed the raw total is used.
            double totalBytesAllocatedPerMin = ((duration > 0) ? totalBytesAllocated/duration : totalBytesAllocated);
            // Divides by 1,000,000, so 15,000,000 bytes per minute becomes "15.00".
            double agentMemoryUsedInMBperMin = (totalBytesAllocatedPerMin/(1000*1000));
            String jvmdAgentThrBytesAllocatedPerMin = String.format(DBL_FMT, agentMemoryUsedInMBperMin);
            return jvmdAgentThrBytesAllocatedPerMin;
        }
        catch (Exception ex) {
            log.warning("Exception while getting JVMD Agent threads memory utilization : " + ex.getMessage());
            log.fine("Marking All Threads CPU utilization support flag to false");
            // Disable also thread utilization flag
            isAllhreadCpuTimeSupported = false;
            return "0";
        }
    }

    /**
     * Calculate the time elapsed since the JVMD Agent started. In minutes.
     */
    public static double getDuration() {
        // Milliseconds since class load over 60,000, so 90,000 ms gives 1.5.
        double duration = ((double)(new Date()).getTime() - agentStartTime) / _ONE_MINTUTE_;
        return duration;
    }

    ////JVM runtime metrics from Diagnostics MBeans
    public static void init() {
    }

    public static void setlastCommunicationSuccessTime() {
        lastCommunicationSuccessTime = formatter.format(new Date());
    }

    public static String getlastCommunicationSuccessTime() {
        return lastCommunicationSuccessTime;
    }

    public static void setlastCommunicationExceptionTime(Date exceptionTime) {
        lastCommunicationExceptionTime =  formatter.format(exceptionTime);
    }

    /**
     * Returns an empty string before any exception time is set, while
     * getlastCommunicationExceptionMessage returns null in that case.
     */
    public static String getlastCommunicationExceptionTime() {
        String exceptionTime = lastCommunicationExceptionTime;
        if (lastCommunicationExceptionTime == null) {
            exceptionTime = "";
        }
        return exceptionTime;
    }

    public static void setlastCommunicationExceptionMessage(String exceptionMessage) {
        lastCommunicationExceptionMessage = exceptionMessage;
    }

    public static String getlastCommunicationExceptionMessage() {
        return lastCommunicationExceptionMessage;
    }

    public static void settotalDataFromManager(long dataBytes) {
        // Adds to the running total instead of replacing it.
        totalDataFromManager += dataBytes;
    }

    public static long gettotalDataFromManager() {
        return totalDataFromManager;
    }

    public static void setlastRequestFromManager (String lastRequest) {
        lastRequestFromManager = lastRequest;
    }

    public static String getlastRequestFromManager () {
        return lastRequestFromManager;
    }

    public static void settotalDataFromAgentToManager(long dataBytes) { 
        // Keeps the latest transfer size and also adds it to the running total.
        lastDataFromAgentInBytes = dataBytes;
        totalDataFromAgent += dataBytes;
    }

    public static long gettotalDataFromAgentToManager() {
        return totalDataFromAgent;
    }

    public static long getlastDataFromAgentInBytes() {
        return lastDataFromAgentInBytes;
    }

    public static void setreconnectCount(long reconnectCnt) {
        // Overwrites the count, while addreconnectCount increments it by one.
        reconnectCount = reconnectCnt;
    }

    public static void addreconnectCount() {
        reconnectCount++;
    }

    public static long getreconnectCount() {
        return reconnectCount;
    }

    public static void addtotalProcessingTime(long processingTime) {
        // Each value is divided by 1000 before it is added, so 2500 adds 2.5.
        totalProcessingTime += processingTime / 1000.0;
    }

    public static double gettotalProcessingTime() {
        return totalProcessingTime;
    }

    public static void setpollCount(long pollCnt) {
        pollCount = pollCnt;
    }

    public static long getpollCount() {
        return pollCount;
    }

    public static void addpollCount() {
        pollCount++;
    }

    public static String JVMDAgentStartTime() {
        return agentStartTimeInString;
    }
}
