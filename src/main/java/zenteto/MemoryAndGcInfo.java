/*
 * Collects JVM memory, garbage collection, class-loading, compilation and TLAB statistics from the
 * platform management beans and performance counters, and renders them as delimited text tables.
 * initGCandMemoryMXBeans must run first: it caches the beans, picks the major and minor collector
 * beans by name, and adjusts counter names, the timing divisor and the pool order to the JVM type.
 * getData and getMonitoringData then read that shared static state. Each table starts with its
 * title and uses Globals.JAM_EOR, JAM_EOC and JAM_EOT as row, field and table terminators. A
 * separate path registers one listener per collector bean to feed two bounded queues, which are
 * drained as GC event tables until stopGCEventCapturing unregisters the listeners and clears the
 * cached state.
 */
package zenteto;

import com.sun.management.GcInfo;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;

import sun.management.counter.Counter;

/**
 * Utility class for getting Memory and Gc Data of java app
 */
public class MemoryAndGcInfo {

    private static final String HEAP_USAGE_TABLE = "JVM Heaps Memory Usage";
    private static final String HEAP_USAGE_MONITORING_TABLE = "Heap Memory Usage Monitoring";
    private static final String CLASS_LOADING_INFO = "Class Loading Info";
    private static final String GC_COUNT_DURATION = "GC Count Duration";
    private static final String GC_EVENT_TABLE = "GC Event Table";
    private static final String LAST_GC_INFO = "Last GC Info";
    private static final String AGE_TABLE = "AgeTable";
    private static final String TLAB_TABLE = "TlabTable";
    private static final String MISC_TABLE = "MiscTable";
    public static final String MAJOR = "major";
    public static final String MINOR = "minor";
    private static final String MAJOR_GC = "Major GC";
    private static final String MINOR_GC = "Minor GC";
    private static final String GC_THREAD_COUNT = "GcThreadCount";
    private static final long toKbs = 1024L;
    private static final long toMbs = 1048576L;
    /**
     * Separators inside a memory-usage map field written by appendMemoryUsage: a pool name is
     * followed by ':', its used KB by ',' and its free KB by '#'; memoryUsageSeparator also
     * follows each collected pool name.
     */
    private static final char keyValSeparator = ':';
    private static final char poolSeparator = '#';
    private static final char memoryUsageSeparator = ',';
    /**
     * initGCandMemoryMXBeans caches these beans and stopGCEventCapturing sets them back to null;
     * compilationMBean is set only for the IBM JVM type.
     */
    private static ClassLoadingMXBean classMBean = null;
    private static CompilationMXBean compilationMBean = null;
    private static MemoryMXBean memoryMBean = null;
    /**
     * initGCandMemoryMXBeans chooses these by collector name. Either stays null when no name
     * matches; a null bean then reports count -1 and time 0, and its last-GC row is empty.
     */
    private static GarbageCollectorMXBean majorMXBean = null;
    private static GarbageCollectorMXBean minorMXBean = null;
    /**
     * Compared against JVMAttr constants throughout to choose counters and code paths;
     * stopGCEventCapturing overwrites it with -1.
     */
    public static int jvmType = JVMAttr.vendType;
    /**
     * Epoch milliseconds of JVM start, set in initGCandMemoryMXBeans. It is added to GcInfo start
     * and end offsets and passed to each event listener, and stays 0 if init never ran.
     */
    private static long jvmStartTime;
    private static long toMicroSecondRatio = 1;//Divisor applied to counter based timings
    /**
     * Performance counter names read through getCounterValue. initGCandMemoryMXBeans replaces all
     * four for JRockit, so they cannot be final.
     */
    public static String TOTAL_CLASS_LOAD_TIME = "sun.cls.time";
    public static String TOTAL_COMPILES = "sun.ci.totalCompiles";
    public static String TOTAL_COMPILE_TIME = "java.ci.totalTime";
    public static String PROMOTED_SIZE = "sun.gc.policy.promoSize";

    /**
     * Filler for a last-GC row with no data: six -1 fields and four ^ fields. These match the ten
     * fields a full HotSpot row writes after the collector name: id, thread count, start, end,
     * duration, pause, two usage maps, pool names and cause.
     */
    public static final String nullLastGCResult = "-1" + Globals.JAM_EOC + "-1" + Globals.JAM_EOC + "-1"
            + Globals.JAM_EOC + "-1" + Globals.JAM_EOC + "-1" + Globals.JAM_EOC + "-1"
            + Globals.JAM_EOC + "^" + Globals.JAM_EOC + "^" + Globals.JAM_EOC + "^"
            + Globals.JAM_EOC + "^" + Globals.JAM_EOC;
    /**
     * Completes an IBM last-GC row. After that row's five own fields it adds a -1 pause and four ^
     * fields, so the row has the same ten fields as the HotSpot form.
     */
    public static final String ibmNullLastGCResult = "-1" + Globals.JAM_EOC + "^" + Globals.JAM_EOC + "^"
            + Globals.JAM_EOC + "^" + Globals.JAM_EOC + "^" + Globals.JAM_EOC;
    public static final String nullResult = "-1" + Globals.JAM_EOC;
    private static final AgentLogger log = AgentLogger.getInstance(MemoryAndGcInfo.class);
    /**
     * initiateGCEventCapturing creates both queues and the listeners fill them. They are null
     * before that call and become null again on stop.
     */
    private static BlockingQueue<Object[]> gcEventDataQueue;
    private static BlockingQueue<Object[]> gcEventQueueForTracing;
    /**
     * Holds every registered listener so that stopGCEventCapturing can remove each one from the
     * bean it was added to.
     */
    private static List<GCEventNotificationListener> gcEventNotificationListenerList;
    private static boolean isJava8 = false;
    //Indices into the memory pool list, in the order they are reported
    private static int[] memoryPoolsOrder = {0, 1, 2, 3, 4};
    private static boolean sunGCMXBeanAvailable = true; //True for HotSpot or JRockit and availability of appropriate classes

    /**
     * Utility method initialize Memory and GC related MxBeans
     */
    public static void initGCandMemoryMXBeans() {
        // Any exception here is logged and leaves the remaining beans unassigned; the
        // collector-class probe below still runs.
        try {
            classMBean = ManagementFactory.getClassLoadingMXBean();
            memoryMBean = ManagementFactory.getMemoryMXBean();
            // Counter names, divisor and pool order depend on the JVM type; for the IBM type only
            // the compilation bean is added.
            if (jvmType == JVMAttr.JROCKIT_JVM) {
                TOTAL_CLASS_LOAD_TIME = "jrockit.cls.time";
                TOTAL_COMPILES = "oracle.ci.jit.count";
                TOTAL_COMPILE_TIME = "oracle.ci.jit.timeTotal";
                PROMOTED_SIZE = "jrockit.gc.total.yc.promotedSize";
                // JRockit counter timings are divided by 1000 before reporting, and its counter
                // names differ from HotSpot's.
                toMicroSecondRatio = 1000L;
            } else if (jvmType == JVMAttr.IBM_JVM) {
                compilationMBean = ManagementFactory.getCompilationMXBean();
            } else if ((jvmType == JVMAttr.HOTSPOT_JVM) && JVMAttr.ver.startsWith("1.8")) {
                isJava8 = true;
                // With this order the second reported pool is list index 3, not 1; without the
                // Compressed Class Space pool (five pools) it is index 2. Every entry must be a
                // valid index into the pool list.
                memoryPoolsOrder = (ManagementFactory.getMemoryPoolMXBeans().size() > 5) ? new int[]{0, 3, 4, 5, 1, 2} : new int[]{0, 2, 3, 4, 1};
                // Java 8 HotSpot timing counters are also divided by 1000.
                toMicroSecondRatio = 1000L;
            }
            // Must run before the GC event listeners are created, because they receive
            // jvmStartTime.
            getJVMStartTime();
            List<GarbageCollectorMXBean> gcMBeans = ManagementFactory.getGarbageCollectorMXBeans();
            // Each bean is classified by substring. If several beans match the same category, the
            // last one in the list wins. MarkSweep and Old are checked first, so a name containing
            // Old becomes the major bean even if it also holds a later keyword. For example, G1
            // Young Generation becomes minor and G1 Old Generation becomes major.
            for (GarbageCollectorMXBean gcBean : gcMBeans) {
                String gcName = gcBean.getName();
                if (gcName.contains("MarkSweep") || gcName.contains("Old")) {//Old generation collector
                    majorMXBean = gcBean;
                } else if (gcName.contains("Scavenge")) {//Hotspot
                    minorMXBean = gcBean;
                } else if (gcName.contains("ParNew")) {//Hs CMS
                    minorMXBean = gcBean;
                } else if (gcName.contains("Copy")) {
                    minorMXBean = gcBean;
                } else if (gcName.contains("Young")) {//JRockit
                    minorMXBean = gcBean;
                }
            }
        } catch (Exception e) {
            log.severe("MemoryAndGcInfo Class Error :" + e.getMessage());
        }
        // The extended collector interface is probed only for HotSpot and JRockit. When it is
        // absent, sunGCMXBeanAvailable turns false and later code avoids the cast to it;
        // ClassNotFoundException is an Exception, so the catch below handles it.
        try {
            if (jvmType == JVMAttr.HOTSPOT_JVM || jvmType == JVMAttr.JROCKIT_JVM) {
                Class.forName("com.sun.management.GarbageCollectorMXBean");
            }
        } catch (Exception e) {
            sunGCMXBeanAvailable = false;
            log.finer(e.getMessage());
            log.info("Not able to load com.sun.management.GarbageCollectorMXBean");
        }
    }

    /**
     * Get the JVM start time
     *
     * @return start time
     */
    private static long getJVMStartTime() {
        jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        return jvmStartTime;
    }

    /**
     * Utility method to get Sample data
     *
     * @return Sample data string
     */
    public static String getData() {
        StringBuilder memoryAndGcData = new StringBuilder();
        try {
            // Sections are appended in a fixed order. An exception in any of them stops the chain,
            // and the sections appended so far are still returned.
            memoryAndGcData.append(getClassLoadInfo()).
                    append(getGCCountDuration()).
                    append(getMemoryUsage()).
                    append(getLastGCInfo());
            // TLAB counters are read only on HotSpot; other JVM types omit this table entirely.
            if (jvmType == JVMAttr.HOTSPOT_JVM) {
                memoryAndGcData.append(getTlabCountersData());
            }
            memoryAndGcData.append(getAgeTableData());

        } catch (Exception e) {
            log.fine("MemoryAndGcInfo Class Error :" + e.getMessage());
        }
        return memoryAndGcData.toString();
    }

    /**
     * Builds one table with a Major GC row and a Minor GC row, each holding the collection count
     * and then the accumulated collection time as the bean reports them.
     */
    private static String getGCCountDuration() {
        long majorCollectionTime = 0;
        long minorCollectionTime = 0;
        long majorCollectionCount = -1;
        long minorCollectionCount = -1;
        if (majorMXBean != null) {
            majorCollectionTime = majorMXBean.getCollectionTime();
            majorCollectionCount = majorMXBean.getCollectionCount();
        }
        if (minorMXBean != null) {
            minorCollectionTime = minorMXBean.getCollectionTime();
            minorCollectionCount = minorMXBean.getCollectionCount();
        }

        StringBuilder builder = new StringBuilder(GC_COUNT_DURATION);
        builder.append(Globals.JAM_EOR).append(MAJOR_GC).append(Globals.JAM_EOC).
                append(majorCollectionCount).append(Globals.JAM_EOC).
                append(majorCollectionTime).append(Globals.JAM_EOC).
                append(Globals.JAM_EOR).append(MINOR_GC).append(Globals.JAM_EOC).
                append(minorCollectionCount).append(Globals.JAM_EOC).
                append(minorCollectionTime).append(Globals.JAM_EOC).
                append(Globals.JAM_EOT);
        return builder.toString();
    }

    /**
     * Writes a major row and then a minor row. A null bean still contributes an empty row, so the
     * table always has two rows.
     */
    private static String getLastGCInfo() {
        StringBuilder builder = new StringBuilder(LAST_GC_INFO);
        //Major -Start
        appendLastGcInfo(builder, MAJOR, majorMXBean);
        //Minor - Start
        appendLastGcInfo(builder, MINOR, minorMXBean);

        builder.append(Globals.JAM_EOT);
        return builder.toString();
    }

    /**
     * Append last Gc information
     *
     * @param builder  StringBuilder instance
     * @param gcBean   GarbageCollectorMXBean to extract Data from
     * @param gcStatus Status of GarbageCollection
     */
    private static void appendLastGcInfo(StringBuilder builder, String gcStatus, GarbageCollectorMXBean gcBean) {
        // The row separator is written even when gcBean is null, which leaves an empty row.
        builder.append(Globals.JAM_EOR);
        if (gcBean != null) {
            builder.append(gcStatus).append(Globals.JAM_EOC);//Major
            builder.append(gcBean.getName()).append(Globals.JAM_EOC);//GC Name
            // The cast is attempted only when the extended interface was found at init and the JVM
            // is HotSpot or JRockit.
            if (sunGCMXBeanAvailable && (jvmType == JVMAttr.HOTSPOT_JVM || jvmType == JVMAttr.JROCKIT_JVM)) {
                com.sun.management.GarbageCollectorMXBean sgcMBean = (com.sun.management.GarbageCollectorMXBean) gcBean;
                GcInfo lastgcInfo = sgcMBean.getLastGcInfo();
                if (lastgcInfo != null) {
                    builder.append(lastgcInfo.getId()).append(Globals.JAM_EOC);//Id
                    // Reads the GcThreadCount item from the GcInfo composite data.
                    builder.append(lastgcInfo.get(GC_THREAD_COUNT)).append(Globals.JAM_EOC);//Gc Thread Count
                    // GcInfo start and end times are milliseconds since JVM start, so adding
                    // jvmStartTime turns them into epoch milliseconds; for example, jvmStartTime
                    // 100000 plus an offset of 3500 gives 103500.
                    builder.append(jvmStartTime + lastgcInfo.getStartTime()).append(Globals.JAM_EOC);//Start Time
                    builder.append(jvmStartTime + lastgcInfo.getEndTime()).append(Globals.JAM_EOC);//End Time
                    builder.append(lastgcInfo.getDuration()).append(Globals.JAM_EOC);//Duration
                    // The pause written is the average pause counter for the matching generation,
                    // not this collection's own pause, and it is -1 when the counter is absent.
                    Long gcPauseTime = null;
                    if (MAJOR.equals(gcStatus)) {
                        gcPauseTime = (Long) getCounterValue("sun.gc.policy.avgMajorPauseTime", -1L);
                    } else {
                        gcPauseTime = (Long) getCounterValue("sun.gc.policy.avgMinorPauseTime", -1L);
                    }
                    builder.append(gcPauseTime).append(Globals.JAM_EOC);//PauseDuration
                    appendMemoryUsage(builder, lastgcInfo.getMemoryUsageBeforeGc());
                    appendMemoryUsage(builder, lastgcInfo.getMemoryUsageAfterGc());
                    // Each collected pool name is followed by a comma, the last one included; a
                    // null array writes ^ instead.
                    String[] memPools = sgcMBean.getMemoryPoolNames();//CollectedPools
                    if (memPools != null) {
                        for (String str : memPools) {
                            builder.append(str).append(memoryUsageSeparator);
                        }
                    } else {
                        builder.append("^");
                    }
                    builder.append(Globals.JAM_EOC);
                    // The cause counter holds a String, so its default is the string ^ rather than
                    // a Long.
                    String gcCause = (String) getCounterValue("sun.gc.lastCause", "^");
                    builder.append(gcCause).append(Globals.JAM_EOC);
                } else {
                    // getLastGcInfo returns null before this collector has run, so the filler row
                    // is written instead.
                    builder.append(nullLastGCResult);
                }
            } else if (jvmType == JVMAttr.IBM_JVM) {//Vendor specific GarbageCollectorMXBean, read through reflection
                try {
                    // On this path the id column holds the collection count.
                    long tc = gcBean.getCollectionCount();
                    Method method = null;
                    // The start and end times come from bean methods looked up by name on the
                    // runtime class. A lookup or invoke failure is only logged, which leaves the
                    // row with just its status and name.
                    method = gcBean.getClass().getMethod("getLastCollectionStartTime", PerfCountersApi.nullType);
                    Long st = (Long) method.invoke(gcBean, PerfCountersApi.nullArguments);
                    method = gcBean.getClass().getMethod("getLastCollectionEndTime", PerfCountersApi.nullType);
                    Long end = (Long) method.invoke(gcBean, PerfCountersApi.nullArguments);
                    builder.append(tc).append(Globals.JAM_EOC);
                    // Thread count is not available here, so the column is written as -1.
                    builder.append(-1).append(Globals.JAM_EOC);
                    builder.append(st).append(Globals.JAM_EOC);
                    builder.append(end).append(Globals.JAM_EOC);
                    // Duration is end minus start; for example, 5000 and 5120 give 120.
                    builder.append(end - st).append(Globals.JAM_EOC);
                    builder.append(ibmNullLastGCResult);
                } catch (Exception e) {
                    log.finer(e.getMessage());
                    log.finer("Not able get GC Data from GarbageCollectorMXBean");
                }
            } else {
                builder.append(nullLastGCResult);
            }
        }
    }

    /**
     * Writes one field that lists every pool in the map as name:usedKB,freeKB#, where free is max
     * (or committed when max is -1) minus used, divided by 1024 after the subtraction. For
     * example, used 2097152 and max 6291456 give name:2048,4096#. A null map writes ^.
     */
    private static void appendMemoryUsage(StringBuilder builder, Map<String, MemoryUsage> map) {
        if (map != null) {
            for (String key : map.keySet()) {
                builder.append(key).append(keyValSeparator);
                MemoryUsage memUsage = map.get(key);
                builder.append(memUsage.getUsed() / toKbs).append(memoryUsageSeparator);
                long memMax = (memUsage.getMax() == -1L) ? memUsage.getCommitted() : memUsage.getMax();
                builder.append((memMax - memUsage.getUsed()) / toKbs).append(poolSeparator);
            }
        } else {
            builder.append("^");
        }
        builder.append(Globals.JAM_EOC);
    }

    /**
     * Joins the class loading, monitored pool usage and misc tables in that order. Each of the
     * three builders catches its own exceptions and still closes its table; null is returned only
     * if an exception escapes them.
     */
    public static String getMonitoringData() {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(getClassLoadInfo()).
                    append(getMonitoringPoolUsage()).
                    append(appendTlabAgeTableMonitoringData());
            return builder.toString();
        } catch (Exception e) {
            log.fine("MemoryAndGcInfo.getMonitoringData Monitoring Error :" + e.getMessage());
        }
        return null;
    }

    /**
     * Utility method to get memory usage details
     *
     * @return String containing Memory usage details
     */
    public static String getMemoryUsage() {
        StringBuilder builder = new StringBuilder(HEAP_USAGE_TABLE);
        List<MemoryPoolMXBean> mpList = ManagementFactory.getMemoryPoolMXBeans();
        // One row per memory pool, in list order: name, used KB, free KB and heap flag.
        for (MemoryPoolMXBean mpBean : mpList) {
            builder.append(Globals.JAM_EOR).append(mpBean.getName()).
                    append(Globals.JAM_EOC);
            MemoryUsage mu = mpBean.getUsage();
            long used = mu.getUsed() / toKbs;
            // Free uses max, or committed when max is undefined (-1), rounded down to KB before
            // subtracting. For example, used 10485760 bytes with committed 20971520 and max -1
            // gives used 10240 and free 10240.
            long free = (((mu.getMax() == -1L) ? mu.getCommitted() : mu.getMax()) / toKbs) - used;
            builder.append(used).append(Globals.JAM_EOC);//used
            builder.append(free).append(Globals.JAM_EOC);//free
            // MemoryType declares HEAP first, so ordinal 0 marks a heap pool.
            boolean isHeap = (mpBean.getType().ordinal() == 0);
            builder.append(isHeap).append(Globals.JAM_EOC);//isHeap
        }
        builder.append(Globals.JAM_EOT);
        return builder.toString();
    }

    /**
     * Method to get class loading information
     *
     * @return String containing Class loading data
     */
    public static String getClassLoadInfo() {
        // A single row: loaded count, unloaded count, class load time, compile count, compile time
        // and pending finalization count. An exception stops the row partway, but the table
        // terminator is still appended.
        StringBuilder res = new StringBuilder(CLASS_LOADING_INFO).append(Globals.JAM_EOR);
        try {
            long compileTime = -1L;
            res.append(classMBean.getLoadedClassCount()).append(Globals.JAM_EOC);//loadedCount
            res.append(classMBean.getUnloadedClassCount()).append(Globals.JAM_EOC);//totalUnLoadedCount
            // The default is scaled by toMicroSecondRatio so that dividing it back yields -1; with
            // a ratio of 1000, the default -1000 becomes -1.
            Object counterValue = getCounterValue(TOTAL_CLASS_LOAD_TIME, -1L * toMicroSecondRatio);
            res.append(((Long) counterValue).longValue() / toMicroSecondRatio).append(Globals.JAM_EOC);//load time
            counterValue = getCounterValue(TOTAL_COMPILES, -1L);
            res.append(((Long) counterValue).longValue()).append(Globals.JAM_EOC);
            // For any other jvmType, compileTime keeps its -1 value.
            if (jvmType == JVMAttr.HOTSPOT_JVM || jvmType == JVMAttr.JROCKIT_JVM) {
                counterValue = getCounterValue(TOTAL_COMPILE_TIME, -1L * toMicroSecondRatio);//java.ci.TotalTime
                compileTime = ((Long) counterValue).longValue();
            } else if (jvmType == JVMAttr.IBM_JVM) {
                // The compilation bean reports milliseconds, and multiplying by 1000 gives
                // microseconds. toMicroSecondRatio stays 1 for this type, so the value is not
                // divided back.
                compileTime = compilationMBean.getTotalCompilationTime() * 1000L;
            }
            res.append(compileTime / toMicroSecondRatio).append(Globals.JAM_EOC);//CompileTime,can have NullPointer exception
            res.append(memoryMBean.getObjectPendingFinalizationCount()).append(Globals.JAM_EOC);//PendingFinalCount,can have NullPointerException
        } catch (Exception e) {
            log.fine("getClassLoadInfo Monitoring Error :" + e.getMessage());
        }
        res.append(Globals.JAM_EOT);
        return res.toString();
    }

    /**
     * Method to get Gc age table data
     *
     * @return String containing Age Table data
     */
    public static String getAgeTableData() {
        Counter gcCounter;
        StringBuilder ageTableData = new StringBuilder(AGE_TABLE);
        ageTableData.append(Globals.JAM_EOR);
        // The age table size counter decides how many per-age byte counters are read. Without it,
        // two -1 fields fill the size and values columns.
        gcCounter = (Counter) PerfCountersApi.getCounter("sun.gc.generation.0.agetable.size");
        if (gcCounter != null) {
            long sz = ((Long) gcCounter.getValue()).longValue();
            ageTableData.append(sz).append(Globals.JAM_EOC);
            StringBuilder numStr = null;
            // Counter names use two-digit indices: i 3 reads bytes.03 and i 12 reads bytes.12.
            // Each age's bytes are written in KB followed by a comma, and a missing counter
            // contributes 0.
            for (int i = 0; i < sz; i++) {
                if (i < 10) {
                    numStr = new StringBuilder("0").append(i);
                } else {
                    numStr = new StringBuilder().append(i);
                }
                Object counterValue = getCounterValue("sun.gc.generation.0.agetable.bytes." + numStr, 0L);
                ageTableData.append(((Long) counterValue).longValue() / toKbs).append(',');
            }
            ageTableData.append(Globals.JAM_EOC);
        } else {
            ageTableData.append("-1").append(Globals.JAM_EOC).append("-1").append(Globals.JAM_EOC);
        }
        // The five fields below are written whether or not the age table exists. The size-type
        // counters default to -1024 so that dividing by 1024 yields -1.
        Object counterValue = getCounterValue("sun.gc.policy.tenuringThreshold", -1L);
        ageTableData.append(((Long) counterValue).longValue()).append(Globals.JAM_EOC);
        counterValue = getCounterValue("sun.gc.policy.maxTenuringThreshold", -1L);
        ageTableData.append(((Long) counterValue).longValue()).append(Globals.JAM_EOC);
        counterValue = getCounterValue("sun.gc.policy.desiredSurvivorSize", -1L * toKbs);
        ageTableData.append(((Long) counterValue).longValue() / toKbs).append(Globals.JAM_EOC);
        counterValue = getCounterValue("sun.gc.policy.survived", -1L * toKbs);
        ageTableData.append(((Long) counterValue).longValue() / toKbs).append(Globals.JAM_EOC);
        counterValue = getCounterValue(PROMOTED_SIZE, -1L * toKbs);
        ageTableData.append(((Long) counterValue).longValue() / toKbs).append(Globals.JAM_EOC);
        ageTableData.append(Globals.JAM_EOT);
        return ageTableData.toString();
    }

//Heap Monitoring Start

    /**
     * Get Tlab counters data
     *
     * @return String containing Tlab counters data
     */
    public static String getTlabCountersData() {
        StringBuilder tlabCountersData = new StringBuilder(TLAB_TABLE);
        tlabCountersData.append(Globals.JAM_EOR);
        Object counterValue = null;
        long div = 0L;
        // Counters at index 0 and from index 6 onward are converted to KB, while indices 1 to 5
        // are written unchanged. The default of -1 times div divides back to -1. All values share
        // one row, and each is followed by a comma rather than JAM_EOC.
        for (int i = 0; i < PerfCountersApi.TLAB_COUNTERS.length; i++) {
            if (i == 0 || i > 5) {//reported in KB
                div = toKbs;
            } else {//reported as is
                div = 1;
            }
            counterValue = getCounterValue(PerfCountersApi.TLAB_COUNTERS[i], -1L * div);
            tlabCountersData.append(((Long) counterValue).longValue() / div).append(',');
        }
        tlabCountersData.append(Globals.JAM_EOT);
        return tlabCountersData.toString();
    }

    /**
     * Get the counter value from PerfCountersApi based upon name
     *
     * @param ctrName counter name whose value is to be extracted
     * @param defVal  default value if not found
     * @return Counter value corresponding to counter name
     */
    public static Object getCounterValue(String ctrName, Object defVal) {
        // Returns defVal when PerfCountersApi has no counter of that name, and otherwise the
        // counter's own value object. Most callers cast the result to Long, so defVal must match
        // the counter's value type.
        Counter counter = (Counter) PerfCountersApi.getCounter(ctrName);
        if (counter == null) {
            return defVal;
        } else {
            return counter.getValue();
        }
    }
    //Heap Monitoring End

    /**
     * Get the result String containing data for Monitoring
     *
     * @return monitoring data String
     */
    private static String getMonitoringPoolUsage() {
        StringBuilder monitoringData = new StringBuilder(HEAP_USAGE_MONITORING_TABLE).
                append(Globals.JAM_EOR);
        MemoryUsage mu = null;
        Map<String, MemoryUsage> gcMemUsageBefore = null;
        Map<String, MemoryUsage> gcMemUsageAfter = null;
        List<MemoryPoolMXBean> mpList = null;
        MemoryPoolMXBean mpBean = null;
        GcInfo gcInfo = null;
        try {
            // The before and after usage maps come only from the major collector's last GC. If
            // majorMXBean is null or has not collected yet, the maps stay null and each pool gets
            // -1 for both.
            if (sunGCMXBeanAvailable && (jvmType == JVMAttr.HOTSPOT_JVM || jvmType == JVMAttr.JROCKIT_JVM)) {
                try {
                    com.sun.management.GarbageCollectorMXBean sgcMBean = (com.sun.management.GarbageCollectorMXBean) majorMXBean;
                    gcInfo = sgcMBean.getLastGcInfo();
                    if (gcInfo != null) {
                        gcMemUsageBefore = gcInfo.getMemoryUsageBeforeGc();
                        gcMemUsageAfter = gcInfo.getMemoryUsageAfterGc();
                    }
                } catch (Exception e) {
                    log.finer("Exception in getting GC Details: " + e.getMessage());
                    log.info("Not able to load com.sun.management.GarbageCollectorMXBean properly");
                }
            }
            mpList = ManagementFactory.getMemoryPoolMXBeans();
            // memoryPoolsOrder chooses which list entries are reported and in what order, and the
            // loop stops at the smaller of the pool count and the order length. All pools share
            // one row: for each pool, current usage percent, max, and usage percent before and
            // after the last major GC.
            for (int i = 0; i < mpList.size() && i < memoryPoolsOrder.length; i++) {
                mpBean = mpList.get(memoryPoolsOrder[i]);
                String name = mpBean.getName();
                mu = mpBean.getUsage();
                long max = (mu.getMax() == -1L) ? mu.getCommitted() : mu.getMax();
                // Usage is used divided by max (or committed), times 100; for example, 52428800
                // over 104857600 gives 50.0.
                float usage = 100.0F * ((float) mu.getUsed() / max);
                monitoringData.append(usage).append(Globals.JAM_EOC).append(max).append(Globals.JAM_EOC);
                appendGCMemoryUsage(name, gcMemUsageBefore, monitoringData);
                appendGCMemoryUsage(name, gcMemUsageAfter, monitoringData);
            }
        } catch (Exception e) {
            log.fine("getMonitoringPoolUsage Monitoring Error :" + e.getMessage());
        }
        monitoringData.append(Globals.JAM_EOT);
        return monitoringData.toString();
    }

    /**
     * Looks up the pool by name in the GC usage map and writes its usage percentage with the same
     * max-or-committed rule; a null map writes -1.
     */
    private static void appendGCMemoryUsage(String name, Map<String, MemoryUsage> gcMemUsage, StringBuilder monitoringData) {
        MemoryUsage mb;
        if (gcMemUsage != null) {
            mb = gcMemUsage.get(name);
            long max = (mb.getMax() == -1L) ? mb.getCommitted() : mb.getMax();
            float usage = 100.0F * ((float) mb.getUsed() / max);
            monitoringData.append(usage).append(Globals.JAM_EOC);
        } else {
            monitoringData.append(-1).append(Globals.JAM_EOC);
        }
    }

    /**
     * Method to build the Tlab waste monitoring data
     *
     * @return Monitoring data string
     */
    private static String appendTlabAgeTableMonitoringData() {
        // Writes one field. On HotSpot it is the sum of the slow, GC and fast TLAB waste counters
        // as a percent of Eden size, with each missing counter counted as 0; other JVM types get
        // nullResult.
        Object counterValue = null;
        long tlabWaste = 0L;
        StringBuilder miscData = new StringBuilder(MISC_TABLE).
                append(Globals.JAM_EOR);
        try {
            if (jvmType == JVMAttr.HOTSPOT_JVM) {
                counterValue = getCounterValue("sun.gc.tlab.slowWaste", 0L);
                tlabWaste = ((Long) counterValue).longValue();
                counterValue = getCounterValue("sun.gc.tlab.gcWaste", 0L);
                tlabWaste += ((Long) counterValue).longValue();
                counterValue = getCounterValue("sun.gc.tlab.fastWaste", 0L);
                tlabWaste += ((Long) counterValue).longValue();
                long edensize = getEdenSize();
                // Waste is taken as a percent of Eden max (committed when undefined). For example,
                // 1048576 waste over 104857600 gives 1.0.
                float edenWaste = 100.0F * tlabWaste / edensize;
                miscData.append(edenWaste).append(Globals.JAM_EOC);
            } else {
                miscData.append(nullResult);
            }
        } catch (Exception e) {
            log.fine("appendTlabAgeTableMonitoringData Monitoring Error :" + e.getMessage());
        }
        miscData.append(Globals.JAM_EOT);
        return miscData.toString();
    }

    /**
     * Get the Eden MemoryPool size
     *
     * @return Eden Pool size
     */
    private static long getEdenSize() {
        List<MemoryPoolMXBean> mpList = ManagementFactory.getMemoryPoolMXBeans();
        MemoryUsage mu = null;
        for (MemoryPoolMXBean mpbean : mpList) {
            // The first pool whose name contains "Eden" is used. Its max is returned, or its
            // committed size when max is undefined (-1), as under G1.
            if (mpbean.getName().contains("Eden")) {
                mu = mpbean.getUsage();
                long edenSize = (mu.getMax() == -1L) ? mu.getCommitted() : mu.getMax();
                return edenSize;
            }
        }
        // Reached when no pool name contains Eden.
        return -1L;
    }

//Code for GCEvent Listener - Start

    /**
     * Get GCEvent notification data for the given Queue
     *
     * @return Result String
     */
    public static String getGCEventNotificationData(BlockingQueue<Object[]> queue) {
        // drainTo moves every queued entry into the list at once, so each event appears in only
        // one result. Each Object array becomes one row, with every element followed by JAM_EOC.
        // Returns null rather than an empty table when nothing is queued; queue must be non-null.
        List<Object[]> gcEventData = new ArrayList<Object[]>();
        queue.drainTo(gcEventData);
        if (!gcEventData.isEmpty()) {
            StringBuilder notificationData = new StringBuilder(GC_EVENT_TABLE);
            for (Object[] gcInfoArray : gcEventData) {
                notificationData.append(Globals.JAM_EOR);
                for (Object gcData : gcInfoArray) {
                    notificationData.append(gcData).append(Globals.JAM_EOC);
                }
            }
            notificationData.append(Globals.JAM_EOT);
            return notificationData.toString();
        }
        return null;
    }

    /**
     * Get GCEvent notification data
     *
     * @return Result String
     */
    public static String getGCEventNotificationData() {
        // Drains the capacity-10 queue, which is null until initiateGCEventCapturing has run.
        return getGCEventNotificationData(gcEventDataQueue);
    }

    /**
     * Get GC Event data for tracing
     *
     * @return Result String
     */
    public static String getGCEventNotificationDataForTracing() {
        // Drains the capacity-3 tracing queue, which is separate from the one the no-argument
        // getGCEventNotificationData drains.
        return getGCEventNotificationData(gcEventQueueForTracing);
    }

    /**
     * Method to initiate the GC Event capturing
     */
    public static void initiateGCEventCapturing() {
        // Capturing starts only on HotSpot, with GC events supported and the listener option
        // enabled; otherwise the queues stay null. Call it after initGCandMemoryMXBeans so that
        // jvmStartTime is set.
        if (jvmType == JVMAttr.HOTSPOT_JVM && JVMAttr.isGCEventSupported && Args.jamEnableGCEventListener) {
            List<GarbageCollectorMXBean> gcMBeans = ManagementFactory.getGarbageCollectorMXBeans();
            gcEventDataQueue = new ArrayBlockingQueue<Object[]>(10);
            gcEventQueueForTracing = new ArrayBlockingQueue<Object[]>(3);
            gcEventNotificationListenerList = new ArrayList<GCEventNotificationListener>(2);
            // One listener per collector bean, each given both queues and its bean. Registering
            // with a null filter and handback delivers every notification the bean emits.
            for (GarbageCollectorMXBean gcBean : gcMBeans) {
                NotificationEmitter ntEmitter = (NotificationEmitter) gcBean;
                GCEventNotificationListener gcEvtListener = new GCEventNotificationListener(gcEventDataQueue,
                        gcEventQueueForTracing, jvmStartTime, gcBean);
                gcEventNotificationListenerList.add(gcEvtListener);
                ntEmitter.addNotificationListener(gcEvtListener, null, null);
            }
        }
    }

    /**
     * Method to stop the GC Event Capturing
     */
    public static void stopGCEventCapturing() {
        NotificationEmitter ntEmitter = null;
        // Does nothing unless capturing was started, because the listener list is created only
        // there.
        if (jvmType == JVMAttr.HOTSPOT_JVM && JVMAttr.isGCEventSupported && gcEventNotificationListenerList != null) {
            for (GCEventNotificationListener gcEvtListener : gcEventNotificationListenerList) {
                ntEmitter = (NotificationEmitter) gcEvtListener.getGcMBean();
                try {
                    // A listener that is already missing is logged, and the loop continues with
                    // the rest.
                    ntEmitter.removeNotificationListener(gcEvtListener, null, null);
                } catch (ListenerNotFoundException e) {
                    log.fine("stopGCEventCapturing(): Listener not found :" + e.getMessage());
                }
            }
            // After this point, the methods that read these fields and beans find them null.
            gcEventNotificationListenerList = null;
            gcEventDataQueue = null;
            gcEventQueueForTracing = null;
            //Release Objects
            classMBean = null;
            compilationMBean = null;
            memoryMBean = null;
            majorMXBean = null;
            minorMXBean = null;
            // After this, a repeated stop call fails the jvmType == JVMAttr.HOTSPOT_JVM test and does nothing.
            jvmType = -1;
            if (log != null) {
                log.releaseLogger();
            }
        }
    }
//Code for GCEvent - End
}
