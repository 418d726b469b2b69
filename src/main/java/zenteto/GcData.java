/*
 * Collects garbage-collection statistics for the agent and reshapes heap commands from the
 * manager. The static block detects the JVM vendor from the VM name, sorts the collector beans
 * into a major and a minor one, and prepares vendor-specific handles: an ObjectName for the
 * old-generation collector on HotSpot, the PerfCounters bean on JRockit R28, and a reflective
 * accessor for post-GC memory usage. getData and getSysData then read these shared static fields
 * to build separator-delimited records, while parseManagerCommandForGC may run forced collections
 * and strip the GC fields from a showmem command.
 */
package zenteto;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/*
 * This class gathers GC data
 */
public class GcData {

   private static String jvmType = null;
   private static MBeanServerConnection server; // All access to the managed
   // bean is via this server

   private static boolean isJRockitR28 = false;
   private static ObjectName perfC = null;
   /**
    * Counter ticks per millisecond on JRockit R28, used to turn pause-time counters into
    * milliseconds; stays 1 elsewhere.
    */
   private static long ticks = 1;
   private static String gcType = null;
   private static ObjectName majorObjectName = null;
   private static GarbageCollectorMXBean majorMXBean = null;
   private static GarbageCollectorMXBean minorMXBean = null;
   /**
    * Divisor of every heap percentage computed from the collectors; taken from the heap
    * MemoryUsage maximum in the static block.
    */
   private static long maxHeap = 1;
   private static AgentLogger log = AgentLogger.getInstance(GcData.class);

   /**
    * Captures the field after the 1 flag, which performGC reads as the number of collections to
    * force.
    */
   private static final String patternForceGCOption = "\\d*.\\|showmem\\|.*.\\|.*.\\|.*.\\|1\\|(.*?)\\|.*.\\|.*.\\|\\|";
   /**
    * Splits a showmem command into seven groups, and the replacement drops groups 5 and 6 (flag
    * and count). Because the final lazy group matches nothing, text after the count stays in
    * place, so 7|showmem|a|b|c|1|3|x|y|| becomes 7|showmem|a|b|c|x|y||.
    */
   private static final String patternHeapGCReplaceGrp = "(.*?)\\|showmem\\|(.*?)\\|(.*?)\\|(.*?)\\|(.*?)\\|(.*?)\\|(.*?)";
   private static final String regexWithoutGCOptions = "$1|showmem|$2|$3|$4|$7";

   /**
    * Whole-command patterns for the two flag values: 1 means force collections before the heap
    * report, 0 means none; each wildcard field needs at least one character.
    */
   private static final String patternHeapWithGC = "\\d*.\\|showmem\\|.*.\\|.*.\\|.*.\\|1\\|.*.\\|.*.\\|.*.\\|\\|[\\n]*";
   private static final String patternHeapWithoutGC = "\\d*.\\|showmem\\|.*.\\|.*.\\|.*.\\|0\\|.*.\\|.*.\\|.*.\\|\\|[\\n]*";

   private static Pattern patternReplaceGCOptions = null;
   private static Pattern heapGCPattern = null;

   private static Method memoryUsageMethod = null;
   /**
    * Static, so a map from an earlier getSunHeap call remains when a later reflective call fails.
    */
   private static Map afterMap = null;
   private static Class<?> GcClass = null;

   static {

      try {
         heapGCPattern = Pattern.compile(patternForceGCOption);
         patternReplaceGCOptions = Pattern.compile(patternHeapGCReplaceGrp);
         server = ManagementFactory.getPlatformMBeanServer();
         jvmType = getJVMType();
         maxHeap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
         List<GarbageCollectorMXBean> gcMXBeanList = ManagementFactory.getGarbageCollectorMXBeans();
         Iterator<GarbageCollectorMXBean> iter = gcMXBeanList.iterator();

         //Possible values:
         //1) PS Scavenge
         //2) PS MarkSweep
         //3) Copy / MarkSweep
         //4) ParNew / ConcurrentMarkSweep
         while (iter.hasNext()) {
        	String name;
            GarbageCollectorMXBean gcmbean = iter.next();
            name = gcmbean.getName();

            // Tests run in this order, so names with MarkSweep or Old (PS MarkSweep,
            // ConcurrentMarkSweep) become the major collector before any minor test; a Young
            // collector is taken as minor without setting gcType, which leaves getSunHeap reading
            // no old-generation pool.
            if (name.contains("MarkSweep") || name.contains("Old")) {
               majorMXBean = gcmbean;
            } else if (name.contains("Scavenge")) {
               minorMXBean = gcmbean;
               gcType = "parallel";
            } else if (name.contains("ParNew")) {
                   minorMXBean = gcmbean;
                   gcType = "conc";
            } else if (name.contains("Copy")) {
                  minorMXBean = gcmbean;
                  gcType = "serial";
            }else if(name.contains("Young")){
            	minorMXBean = gcmbean;
            }

            // for sun
            if(jvmType == "Sun" && majorMXBean != null){
               try {
                  majorObjectName = new ObjectName("java.lang:type=GarbageCollector,name=" + majorMXBean.getName());
               } catch (Exception e) {
                  log.warning("GcData.java : Unable to get ObjectName");
               }
            }
         }

         // for jrockit
         if (jvmType == "JRockit") {
            // Only R28 reads the PerfCounters bean; any failure while reading the counter
            // frequency falls back to the bean-based path.
            isJRockitR28 = ManagementFactory.getRuntimeMXBean().getVmVersion().contains("R28");
            if (isJRockitR28) {
               try {
            	  // PerfCounters are only read for the R28 version.
                  perfC = new ObjectName("oracle.jrockit.management:type=PerfCounters");
                  Long counterFrequency = (Long) server.getAttribute(perfC, "oracle.rt.counterFrequency");
                  // Converts ticks per second into ticks per millisecond, e.g. a frequency of
                  // 1000000 gives 1000.
                  ticks = (counterFrequency / 1000);
               } catch (Exception e) {
                  isJRockitR28 = false;
               }
            }
         }
      } catch (Exception e) {
         log.severe("GCData Class Error :" + e.getMessage());
      }

      if (jvmType == "Sun") {
         try {
            // Resolved only on HotSpot; if missing, memoryUsageMethod stays null and getSunHeap
            // returns -1.
            GcClass = Class.forName("sun.management.GcInfoCompositeData");
            memoryUsageMethod = GcClass.getMethod("getMemoryUsageAfterGc", CompositeData.class);
         } catch (Exception e) {
            log.finer("Exception in getting GcInfoCompositeData for getSunHeap: " + e.getMessage());
            log.info("Not able to load sun.management.GcInfoCompositeData properly");
         }
      }

   }

   public static String getData() {
      long gcCountDuration = 0;
      long heap = 0;

      if (jvmType == "Unknown") {
         log.fine("Unknown JVM" + ManagementFactory.getRuntimeMXBean().getVmName());
         // An unknown VM yields a record with ^ in place of both values.
         return Globals.JAM_EOR + "^" + Globals.JAM_EOC + "^" + Globals.JAM_EOT;
      }

      if (!isJRockitR28) {
         gcCountDuration = GcData.getGCCountDuration();
      } else {
         gcCountDuration = GcData.getGCCountDurationJRockitR28();
      }

      if (jvmType == "Sun") {
         heap = GcData.getSunHeap();
      } else if (jvmType == "JRockit") {
         heap = GcData.getJRockitHeap();
      } else if (jvmType == "IBM") {
         heap = GcData.getIBMHeap();
      }
      // Collection time in milliseconds is divided by 10, so 1234 ms is sent as 123, followed by
      // the heap percentage.
      return Globals.JAM_EOR + Long.toString(gcCountDuration / 10) + Globals.JAM_EOC + Long.toString((heap)) + Globals.JAM_EOT;
   }

   public static String parseManagerCommandForGC(String command) {
      try {

         // matches requires the whole command to fit; a command matching neither pattern is
         // returned unchanged, as is the original command if anything throws.
         if (command.matches(patternHeapWithGC)) {
            log.finer("performing gc before heapdump");
            performGC(command);
            command = removeGcParamsFromMgrCommand(command);
         } else if (command.matches(patternHeapWithoutGC)) {
            command = removeGcParamsFromMgrCommand(command);
         }
      } catch (Exception e) {
         log.finer("Exception while parsing for heap gc pattern" + e.getMessage());
      }
      return command;
   }

   private static void performGC(String command) {
      Matcher matchr = heapGCPattern.matcher(command);
      if (matchr.find()) {
         String numberOfGC = matchr.group(1);
         int iNoOfGC = 0;
         // A non-numeric count ends the method without forcing any collection.
         try {
            iNoOfGC = Integer.parseInt(numberOfGC);
         } catch (Exception e) {
            log.finer("Exception while getting number of gc" + e.getMessage());
            return;
         }

         for(int i =0 ; i < iNoOfGC;i++) {
            forceGC();
         }
      }
   }

   public static boolean forceGC() {
      boolean gcsuccess = false;

      // Runtime.gc only requests a collection; true means the call returned without an exception.
      try {
         Runtime.getRuntime().gc();
         gcsuccess = true;
         log.finer("Forceful GC called and completed successfully. ");
      } catch (Exception e) {
         gcsuccess = false;
         log.severe("GC called but failed due to exception : " + e.getMessage());
      }
      return gcsuccess;
   }

   private static String removeGcParamsFromMgrCommand(String command) {
      log.finer("remove gc params from mgr command =" + command);
      String modifiedmgrStr = command;
      Matcher matchr = patternReplaceGCOptions.matcher(command);

      if (matchr.find()) {
         modifiedmgrStr = matchr.replaceAll(regexWithoutGCOptions);
      }
      return modifiedmgrStr;

   }

   private static long getGCCountDurationJRockitR28() {

      long gcCountDurationJR = 0;

      try {
         // Sums old- and young-collection pause counters, each converted from ticks to
         // milliseconds; any failure yields 0.
         gcCountDurationJR = (((Long) server.getAttribute(perfC, "jrockit.gc.total.oc.pauseTime")) / ticks) + (((Long) server.getAttribute(perfC, "jrockit.gc.total.yc.pauseTime")) / ticks);

      } catch (Exception e) {

         log.fine("Unable to get GC data from JRockitR28 version");

      }

      return gcCountDurationJR;
   }

   private static long getJRockitHeap() {
      if (!isJRockitR28) {
         return 0;
      }
      long heapHealth = 0;
      try {
         // Old-generation use after the latest collection as a percentage of maxHeap, e.g. 256 MB
         // of 1024 MB gives 25.
         heapHealth = (((Long) server.getAttribute(perfC, "jrockit.gc.latest.oc.heapUsedAfter")) * 100) / maxHeap;
      } catch (Exception e) {
         log.fine("Unable to get Heap data from JRockitR28 version");
      }
      return heapHealth;
   }

   private static long getIBMHeap() {

      long heapHealth = 0;

      try {

         // Looks up getMemoryPoolMXBeans on the superclass of the major bean's runtime class and
         // makes it accessible, so this depends on that class hierarchy.
         Method getMemPools = majorMXBean.getClass().getSuperclass().getDeclaredMethod("getMemoryPoolMXBeans", PerfCountersApi.nullType);
         getMemPools.setAccessible(true);

         List<MemoryPoolMXBean> memBeans = (List<MemoryPoolMXBean>) getMemPools.invoke(majorMXBean, PerfCountersApi.nullArguments);
         // Only the first memory pool of the major collector is used
         if(memBeans.size() > 0){
        	 MemoryPoolMXBean memBean=memBeans.get(0);
             MemoryUsage memUsage=memBean.getCollectionUsage();
         	 // Collection usage is the pool's use after its last collection, scaled to a
         	 // percentage of maxHeap.
         	 heapHealth = (memUsage.getUsed() * 100) / maxHeap;
         } 
      } catch (Exception e) {
         log.fine("Unable to get Heap data from JRockitR28 version");
      }
      return heapHealth;
   }

   private static long getSunHeap() {
      long heapHealth = 0;
      try {

    	 // getAttribute throws if the ObjectName is null.
         if (majorObjectName == null) {
            // 0 means no old-generation collector was found; -1 below means no collection
            // information is available yet.
            return 0;
         }
         // LastGcInfo is null until the collector has run at least once.
         Object gcinfo = server.getAttribute(majorObjectName, "LastGcInfo");

         if (gcinfo == null) {
            return -1;
         }

         try {
            if (memoryUsageMethod != null)
               afterMap = (Map) memoryUsageMethod.invoke(null, gcinfo);
         } catch (Exception e) {
            log.finer("Exception in getting MAP in getSunHeap: " + e.getMessage());
         }

         if (afterMap == null) {
            return -1;
         }

         long oldGenUsed = 0;
         // The pool name depends on the collector family found in the static block; for any other
         // gcType, oldGenUsed stays 0.
         if (gcType == "parallel") {
            oldGenUsed = ((MemoryUsage) afterMap.get("PS Old Gen")).getUsed();
         }

         if (gcType == "serial") {
            oldGenUsed = ((MemoryUsage) afterMap.get("Tenured Gen")).getUsed();
         }

         if (gcType == "conc") {
            oldGenUsed = ((MemoryUsage) afterMap.get("CMS Old Gen")).getUsed();
         }

         heapHealth = (oldGenUsed * 100) / maxHeap;
      } catch (Exception e) {
         log.fine("Unable to get GC data from Sun JVM : " + e.getMessage());
      }

      return heapHealth;
   }

   private static String getJVMType() {

      // Vendor is inferred from substrings of the VM name; the first match wins.
      String vm = ManagementFactory.getRuntimeMXBean().getVmName();
      if (vm.contains("HotSpot")) {
         return "Sun";
      } else if (vm.contains("JRockit")) {
         return "JRockit";
      } else if (vm.contains("IBM")) {
         return "IBM";
      } else {
         return "Unknown";
      }
   }

   private static long getGCCountDuration() {

      long majorGC = 0;
      long minorGC = 0;

      if (majorMXBean != null) {
         majorGC = majorMXBean.getCollectionTime();
      }

      if (minorMXBean != null) {
         minorGC = minorMXBean.getCollectionTime();
      }

      // Both collectors' accumulated times in milliseconds; a missing bean contributes 0.
      return minorGC + majorGC;

   }

   public static String getSysData() {

      String majorGcTime = "0";
      String minorGcTime = "0";
      String heapHealth = "0";
      String majorGcCount = "0";
      String minorGcCount = "0";

      Runtime r = Runtime.getRuntime();

      if (majorMXBean != null) {
         majorGcTime = Long.toString(majorMXBean.getCollectionTime());
         majorGcCount = Long.toString(majorMXBean.getCollectionCount());
      }

      if (minorMXBean != null) {

         minorGcTime = Long.toString(minorMXBean.getCollectionTime());
         minorGcCount = Long.toString(minorMXBean.getCollectionCount());
      }

      // Heap use comes from Runtime rather than the collectors, e.g. total 512 MB, free 128 MB and
      // max 1024 MB gives 384*100/1024 = 37.
      heapHealth = Long.toString(((r.totalMemory() - r.freeMemory()) * 100) / r.maxMemory());

      // Order: minor count, major count, heap %, minor time, major time.
      return minorGcCount + Globals.JAM_EOC + majorGcCount + Globals.JAM_EOC + heapHealth + Globals.JAM_EOC + minorGcTime + Globals.JAM_EOC + majorGcTime;
   }
}
