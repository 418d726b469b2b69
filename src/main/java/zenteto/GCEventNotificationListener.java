/*
 * Receives JMX notifications from a garbage collector bean, reads the GC details through
 * reflection on the platform's GarbageCollectionNotificationInfo, and turns each collection into
 * an eight-slot array pushed onto two bounded queues. The reflective Method handles are resolved
 * once in the static block; if that fails, classLoaded stays false and every notification is
 * ignored. When a queue is full, the oldest entry is dropped to make room for the new one.
 */
package zenteto;

import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * This is the listener for all garbage collection notifications
 */
public class GCEventNotificationListener implements NotificationListener {
   private final long jvmStartTime;
   private final BlockingQueue<Object[]> gcEventQueue;
   private final BlockingQueue<Object[]> gcEventQueueForTracing;
   private final GarbageCollectorMXBean gcMBean;

   public static final String GARBAGE_COLLECTION_NOTIFICATION = "com.sun.management.gc.notification"; //GarbageCollectionNotificationInfo

   private static Class<?> garbageCollectionNotificationInfo;
   private static Method from;
   private static Method getGcAction;
   private static Method getGcInfo;
   private static Method getGcName;
   private static Method getGcCause;

   private static AgentLogger log = AgentLogger.getInstance(GCEventNotificationListener.class);
   /**
    * Cleared by the static block when the reflective lookup fails; handleNotification checks it
    * before touching any of the Method fields.
    */
   private static boolean classLoaded=true;

   // Initialize Method objects by reflection
   static{
	   try{
	   garbageCollectionNotificationInfo = Class.forName("com.sun.management.GarbageCollectionNotificationInfo");
	   from = garbageCollectionNotificationInfo.getMethod("from", CompositeData.class);
	   getGcAction = garbageCollectionNotificationInfo.getMethod("getGcAction", PerfCountersApi.nullType);
	   getGcInfo = garbageCollectionNotificationInfo.getMethod("getGcInfo", PerfCountersApi.nullType);
	   getGcName = garbageCollectionNotificationInfo.getMethod("getGcName", PerfCountersApi.nullType);
	   getGcCause = garbageCollectionNotificationInfo.getMethod("getGcCause", PerfCountersApi.nullType);
	   }catch(Exception e){
		   log.severe("Could not load class com.sun.management.GarbageCollectionNotificationInfo");
		   classLoaded=false;
	   }
   }

   public GCEventNotificationListener(BlockingQueue<Object[]> gcEventQueue, BlockingQueue<Object[]> gcEventQueueForTracing, long jvmStartTime, GarbageCollectorMXBean gcMBean) {
      this.gcEventQueue = gcEventQueue;
      this.gcEventQueueForTracing = gcEventQueueForTracing;
      this.jvmStartTime = jvmStartTime;
      this.gcMBean = gcMBean;
   }

   
   public void handleNotification(Notification notification, Object handback) {
      if (GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType()) && classLoaded) {
          try{
        	  //Mock notification: com.sun.management.gc.notification : 
        	  //{gcName = 'PS Scavenge', gcAction = 'end of minor GC', gcCause = 'Allocation Failure', gcInfo = {GcInfo...}}
        	  
        	  CompositeData cd = (CompositeData) notification.getUserData();
        	  // from builds the info object from the notification's CompositeData; the getters
        	  // below are then invoked on it with no arguments.
        	  Object gcObject =from.invoke(null, cd);
        	  
        	  String action = (String) getGcAction.invoke(gcObject, PerfCountersApi.nullArguments);
        	  
        	  // Shortens the two standard end-of-GC action strings; any other action text is
        	  // passed through unchanged.
        	  if("end of minor GC".equals(action)){
        	      action = "minor";	   
        	  }else if("end of major GC".equals(action)){
        	      action = "major";
        	  }
        		  
        	  GcInfo gcInfo = (GcInfo) getGcInfo.invoke(gcObject, PerfCountersApi.nullArguments);
       	      Object[] gcEvent = new Object[8];
        	  // GcInfo times are milliseconds since JVM start; integer division turns them into
        	  // whole seconds before adding jvmStartTime, so 12345 ms becomes 12.
        	  gcEvent[0] = jvmStartTime + (gcInfo.getStartTime() / 1000);
        	  gcEvent[1] = jvmStartTime + (gcInfo.getEndTime() / 1000);
        	  gcEvent[2] = gcInfo.getId();
        	  // Slot 3 is the collector's accumulated collection time, while slot 4 is the
        	  // duration of this single collection.
        	  gcEvent[3] = gcMBean.getCollectionTime();
        	  gcEvent[4] = gcInfo.getDuration();
        	  gcEvent[5] = getGcName.invoke(gcObject, PerfCountersApi.nullArguments);
        	  gcEvent[6] = action;
        	  gcEvent[7] = getGcCause.invoke(gcObject, PerfCountersApi.nullArguments);
        	  // The same array instance is placed on both queues.
        	  removeAndAdd(gcEventQueue, gcEvent);
        	  removeAndAdd(gcEventQueueForTracing, gcEvent);
          }catch(Exception e){
        	  log.info("Error in calling methods by reflection");
          }
        }
   }

   public GarbageCollectorMXBean getGcMBean() {
      return gcMBean;
   }

   
   /**
    * Keeps a bounded queue filled with the newest events: if offer is refused, the head is polled
    * and the offer retried once.
    */
   private void removeAndAdd(BlockingQueue<Object[]> queue, Object[] event) {
      if (!queue.offer(event)) {
         queue.poll();
         queue.offer(event);
      }
   }
}
