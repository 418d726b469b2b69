/*
 * Receives DMS execution-context and HTTP-request events and tracks, per thread, which request is
 * running and what it costs. init registers the source-type filter with the DMS event
 * configuration and starts a daemon cleanup timer. On start events, handleEvent records a
 * ThreadInfo (unless the BCI agent takes the notification) and a ThreadInfoForDMS start snapshot;
 * on stop events it turns the snapshot into a cost record. Cost records go into two bounded
 * queues, which getDMSData and getDMSDataForTracing drain into delimited tables. All tracking
 * state is static and shared by every instance; destroy releases it and the next init recreates
 * it.
 */
package zenteto.dms;

import zenteto.AgentLogger;
import zenteto.ExtDataProviders;
import zenteto.Globals;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dms.event.Destination;
import oracle.dms.event.Event;
import oracle.dms.event.EventActionType;
import oracle.dms.event.EventConfigManager;
import oracle.dms.event.EventSourceType;
import oracle.dms.event.EventSystem;
import oracle.dms.event.Filter;
import oracle.dms.event.LoadableDestination;

public class ThreadDestination implements LoadableDestination {
    private static AgentLogger log = AgentLogger.getInstance(ThreadDestination.class);
    private String name = "";
    private String id = "";
    private Filter mFilter;
    /**
     * Maps a thread id, as a decimal string, to the request running on that thread; entries are
     * added only when the BCI agent is not in use.
     */
    private static ConcurrentHashMap<String, ThreadInfo> threadIDtoInfo = new ConcurrentHashMap<String, ThreadInfo>();
    /**
     * Holds cost records for polled requests, at most 100; removeAndAdd drops the oldest record
     * when the queue is full.
     */
    private static final BlockingQueue<ThreadInfoForDMS> dmsDataQueue = new ArrayBlockingQueue<ThreadInfoForDMS>(100);
    /**
     * A separate queue capped at 10, so that draining for tracing does not take records from the
     * main queue.
     */
    private static final BlockingQueue<ThreadInfoForDMS> dmsDataQueueForTracing = new ArrayBlockingQueue<ThreadInfoForDMS>(10);
    /**
     * Maps a thread id to the start snapshot taken at an execution-context start; each entry lives
     * until the matching stop event.
     */
    private static ConcurrentHashMap<String, ThreadInfoForDMS> threadIDtoDMSInfo = new ConcurrentHashMap<String, ThreadInfoForDMS>();
    private static String DMS_DATA_TABLE = "DMS Table";
    /**
     * Above this size the cleanup task empties a map or the signature set outright instead of
     * pruning it.
     */
    private static final int MAX_ENTRIES=2000;
    private static final int MAX_STRAY_DMSENTRY_REPORT=10;
    private static final int TEN_MINUTES = 10;
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static final long STRAY_DMSENTRY_CLEANUP_INTERVAL=TEN_MINUTES*60*1000; //the interval is in milliseconds.
    /**
     * Request-name/creator pairs already reported as strays, so that repeats are logged by tid
     * only.
     */
    private static Set<String> strayDMSEventSignatures=new HashSet<String>();
    private static Timer timer = new Timer(true);
    /**
     * Runs on the timer thread once per interval. An entry whose thread id matches no live thread
     * had a start with no stop on that thread, so it is removed and logged.
     */
    private static class CleanupTask extends TimerTask {
        public void run() {
            //reset the DMS info map if it grew too large
            if (threadIDtoDMSInfo.size() > MAX_ENTRIES) {
                threadIDtoDMSInfo.clear();
            }
            int strayCount=0;
            int processedStrayCount=0;
            String strayExtraInfo="";
            int entryCount=threadIDtoInfo.size();
            // Once the thread map passes 2000 entries, it is cleared along with the signatures,
            // and the run ends without pruning or logging.
            if (entryCount > MAX_ENTRIES) {
                log.info("Stored DMS phase events reached "+entryCount+" entries, will reset.");
                threadIDtoInfo.clear();
                strayDMSEventSignatures.clear();
                return;
            }
            if (strayDMSEventSignatures.size()>MAX_ENTRIES) { //drop all buffered signatures once the limit is exceeded
                strayDMSEventSignatures.clear();
            }
            // Collects the ids of all live threads as strings, so they compare directly with the
            // map keys.
            Set<String> threadsInJvm=new HashSet<String>();
            Set<Thread> threads=Thread.getAllStackTraces().keySet();
            for (Thread aThread: threads) {
                threadsInJvm.add(String.valueOf(aThread.getId()));
            }
            Set<String> tids=threadIDtoInfo.keySet();
            ThreadInfo aThreadInfo=null;
            int threadCount=threadsInJvm.size();

            for (String aTid: tids) {
                if (!threadsInJvm.contains(aTid)) {
                    // remove returns null if a stop event removed the entry first, so that entry
                    // is not counted.
                    aThreadInfo=threadIDtoInfo.remove(aTid);
                    if (aThreadInfo != null) {
                        strayCount++;
                        String aRequestName=aThreadInfo.getRequestName();
                        String aCreator=aThreadInfo.getCreator();
                        strayExtraInfo+=" , "+strayCount+":tid="+aThreadInfo.getTid();

                        String signature="ReqName="+aRequestName+"|Creator="+aCreator;
                        if (!strayDMSEventSignatures.contains(signature)) {
                            strayDMSEventSignatures.add(signature);
                            // Only the first ten new signatures in a run are appended to the
                            // message; the tid of every stray is appended regardless.
                            if (processedStrayCount++<MAX_STRAY_DMSENTRY_REPORT) {
                                strayExtraInfo+="|"+signature;
                            }
                        }
                    }
                }
            }
            // Logs when anything was removed, and on every run when FINE is enabled.
            if (strayCount > 0 || log.isLoggable(Level.FINE)) {
                log.info("DMS events cleanup task (last "+TEN_MINUTES+" minutes): "+threadCount+" threads, "+entryCount+" stored events, cleaned up "+strayCount+" strays (repeats masked)"+strayExtraInfo);
            }
        }
    }

    /** Re-creates the static members that destroy() releases.
     *
     */
    private void initClassMembers() {
        log.fine(" Initializing JVMD-DMS phase event class members");
        // A cancelled Timer accepts no new tasks, so destroy nulls it and a fresh daemon timer is
        // made here.
        if (timer==null) {
            timer = new Timer(true);
        }
        if (threadIDtoInfo==null) {
            threadIDtoInfo=new ConcurrentHashMap<String, ThreadInfo>();
        }
        if (threadIDtoDMSInfo==null) {
            threadIDtoDMSInfo=new ConcurrentHashMap<String, ThreadInfoForDMS>();
        }
        if (strayDMSEventSignatures==null) {
            strayDMSEventSignatures=new HashSet<String>();
        }
    }


    /**
     * @throws Exception
     * @see oracle.dms.event.LoadableDestination#init()
     */
    public void init() throws Exception {
    	// This must run first, because the scheduling below and handleEvent use the static members
    	// it restores.
    	initClassMembers();
        log.info("Initializing JVMD-DMS phase event integration ("+this+")");
        setId("!mcann.dms.EventStoreServlet-Destination!");
        setName("EventStoreServlet Destination");
        // With this filter, only execution-context and HTTP-request events reach this destination.
        mFilter =
new JvmdEventSourceTypeFilter("JVMD Event Source Filter", "JVMD Event Source Id",
                              new EventSourceType[] { EventSourceType.EXECUTION_CONTEXT, EventSourceType.HTTP_REQUEST });
        EventConfigManager eventConfigManager =
            EventSystem.getEventConfigManager();
        // If there is no config manager, the filter is never associated, but the cleanup timer is
        // still started.
        if (eventConfigManager != null) {
            Method associateFilterWithDestination = null;
            Class eventConfigManagerClass = null;

            try {
                eventConfigManagerClass =
                        Class.forName("oracle.dms.event.EventConfigManager");
                // The association method is looked up by reflection under two names in turn. If
                // neither exists, the exception propagates and init fails before the timer is
                // scheduled.
                try {
                    associateFilterWithDestination =
                        eventConfigManagerClass.getMethod("associateFilterWithDestination",
                                                          Filter.class,
                                                          Destination.class);
                    associateFilterWithDestination.invoke(eventConfigManager,
                                           mFilter,
                                           this);
                } catch (NoSuchMethodException me) {
                    log.info("associateFilterWithDestination not found, now trying for associateInternalFilterWithDestination");
                    try {
                        associateFilterWithDestination =
                                eventConfigManagerClass.getMethod("associateInternalFilterWithDestination",
                                                                  Filter.class,
                                                                  Destination.class);
                        associateFilterWithDestination.invoke(eventConfigManager,
                                               mFilter,
                                               this);
                    } catch(NoSuchMethodException ce) {
                        log.info("associateInternalFilterWithDestination not found, disabling jvmd-dms phase integration");
                        throw ce;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure here is rethrown so the caller sees init fail, including an
                // exception raised inside the invoked method.
                throw e; //disabling jvmd-dms phase integration
            }
        }
        CleanupTask task = new CleanupTask();

// schedule the task to run every ten minutes, first run after ten minutes
        timer.scheduleAtFixedRate(task, STRAY_DMSENTRY_CLEANUP_INTERVAL, STRAY_DMSENTRY_CLEANUP_INTERVAL);
        log.info("JVMD-DMS phase event integration initialized");
    }


    /**
     * @see oracle.dms.event.Destination#destroy()
     */
    public void destroy() {
        log.info("Destroying JVMD-DMS phase event integration ("+this+")");
        EventConfigManager eventConfigManager =
            EventSystem.getEventConfigManager();
        if (eventConfigManager != null) {
            // The filter and destination are removed by the ids set in init, so mFilter must have
            // been created by an earlier init.
            eventConfigManager.disassociateFilterAndDestination(mFilter.getId(),
                                                                getId());
            eventConfigManager.removeFilter(mFilter.getId());
            eventConfigManager.removeDestination(getId());
        }
        // Clearing the queues drops any cost records not yet drained.
        timer.cancel();
        threadIDtoInfo.clear();
        strayDMSEventSignatures.clear();
        dmsDataQueue.clear();
        dmsDataQueueForTracing.clear();
        threadIDtoDMSInfo=null;
        threadIDtoDMSInfo=null;
        timer=null;
        strayDMSEventSignatures=null;
        log.info("JVMD-DMS phase event integration destroyed");
    }


    /**
     * All per-request state is keyed by the current thread's id, so a request's start and stop
     * events must arrive on the same thread for the stop to find the entry.
     */
    public void handleEvent(Event event){
        EventSourceType sourceType = event.getSourceType();
        EventActionType actionType = event.getActionType();
        String sTid=Thread.currentThread().getId()+"";
        String creator=null;
        if(EventSourceType.EXECUTION_CONTEXT==sourceType){
            if(EventActionType.START==actionType){
                if (ExtDataProviders.isBCI()) { //BCI agent tracks the execution context itself
                	ExtDataProviders.getJvmdInstrumentationAgent().notifyDmsExecutionContextStarted(event.getExecutionContext());
                } else {
	                ThreadInfo threadInfo =new ThreadInfo(event,sTid);
	                creator=threadInfo.getCreator();
	                threadIDtoInfo.put(sTid, threadInfo);
                }
                // A snapshot is taken on every execution-context start, BCI or not. It holds the
                // thread's CPU time, allocated bytes and nanoTime, which are diffed at stop.
                ThreadInfoForDMS threadInfoForDMS =new ThreadInfoForDMS(event,sTid);
                threadIDtoDMSInfo.put(sTid, threadInfoForDMS);
            }else if(EventActionType.STOP==actionType){//request end
                stopActionEvent(event, sTid);
            }
        }
        if(EventSourceType.HTTP_REQUEST==sourceType){
            if(EventActionType.START==actionType){
            	if (!ExtDataProviders.isBCI()) { //request names are only kept for the non-BCI agent
	                // The execution-context start must come first on this thread; otherwise no
	                // ThreadInfo exists and the request name is dropped.
	                ThreadInfo threadInfo=threadIDtoInfo.get(sTid);
	                if(threadInfo!=null)threadInfo.setRequestName(getRequestName(event));
            	}
            }else if(EventActionType.STOP==actionType){//request end
                // A request that ends both its HTTP request and its execution context on one
                // thread reaches stopActionEvent twice. The second call finds no snapshot, so no
                // second record is queued.
                stopActionEvent(event, sTid);
            }
        }
        // creator is set only for a non-BCI execution-context start, and only when that ThreadInfo
        // sampled a stack frame; otherwise this logs null.
        if(log.isLoggable(Level.FINEST)) {
            log.finest("Inside ThreadDestination handleEvent "+event.toString()+"|tid="+sTid
               +"|RID="+event.getExecutionContext().getRIDasString()
               +"|ECID="+event.getExecutionContext().getECID()
               +"|SampledCreator="+creator);
        }
    }


    /**
     * Turns the start snapshot into a cost record. The three-argument constructor diffs the
     * current readings against the snapshot, and the record is marked polled only when the
     * snapshot was.
     */
    private void stopActionEvent(Event event, String tid) {
        if (ExtDataProviders.isBCI()) {
        	ExtDataProviders.getJvmdInstrumentationAgent().notifyDmsExecutionContextEnded(event.getExecutionContext());
        } else {
        	threadIDtoInfo.remove(tid);
        }
        ThreadInfoForDMS threadInfoForDMS =  threadIDtoDMSInfo.get(tid);
        if (threadInfoForDMS!=null){
            threadInfoForDMS =new ThreadInfoForDMS(event,tid,threadInfoForDMS);
            // Records from unpolled snapshots are discarded. The map entry is removed either way,
            // so the thread id can start a new request.
            if (threadInfoForDMS.isPolled()){
                removeAndAdd(dmsDataQueue, threadInfoForDMS);
                removeAndAdd (dmsDataQueueForTracing,threadInfoForDMS);
            }
            threadIDtoDMSInfo.remove(tid);
        }
    }



	/**
	 * Keeps the newest records when the queue is full. For example, with 100 records queued, offer
	 * fails, poll drops the head (the oldest record), and the second offer adds the new one.
	 */
	private void removeAndAdd(BlockingQueue<ThreadInfoForDMS> queue, ThreadInfoForDMS threadInfoForDMS) {
    	if (!queue.offer(threadInfoForDMS)){
    		queue.poll();
            queue.offer(threadInfoForDMS);

        }
	}

	/**
	 * These getters return the live shared maps, so callers see the tracking state directly and
	 * can change it.
	 */
	public static ConcurrentHashMap<String,ThreadInfo> getThreadIDtoInfo() {
        return threadIDtoInfo;
    }
	public static ConcurrentHashMap<String,ThreadInfoForDMS>  getThreadIDtoDMSInfo() {
        return threadIDtoDMSInfo;
    }

    /**
     * Instance getters, but they return the same static queues that every instance shares.
     */
    public BlockingQueue<ThreadInfoForDMS> getDmsDataQueue() {
        return dmsDataQueue;
    }
    public BlockingQueue<ThreadInfoForDMS> getDmsDataQueueForTracing() {
        return dmsDataQueueForTracing;
    }

	/**
	 * Drains the queue, so each record is returned only once. The output is the header, then for
	 * each record JAM_EOR followed by ECID, RID, CPU time, bytes allocated and duration, each
	 * ended by JAM_EOC, and finally JAM_EOT. Returns null rather than a bare header when nothing
	 * was queued.
	 */
	public static String getDMSData(BlockingQueue<ThreadInfoForDMS> queue) {
		List<ThreadInfoForDMS> dmsList= new ArrayList<ThreadInfoForDMS>();
		queue.drainTo(dmsList);
	    if (!dmsList.isEmpty()){
	        StringBuilder sb = new StringBuilder(DMS_DATA_TABLE);
	        for (ThreadInfoForDMS dmsInfo:dmsList){
	            sb.append(Globals.JAM_EOR);
	            sb.append(dmsInfo.getEcid()).append(Globals.JAM_EOC);
	            sb.append(dmsInfo.getRid()).append(Globals.JAM_EOC);
	            sb.append(dmsInfo.getCpuTime()).append(Globals.JAM_EOC);
	            sb.append(dmsInfo.getBytesAllocated()).append(Globals.JAM_EOC);
	            sb.append(dmsInfo.getDuration()).append(Globals.JAM_EOC);
	        }
	        sb.append(Globals.JAM_EOT);
	        return sb.toString();
	    } else{
	        return null;
	    }
	}
	/**
	 * These are static, so consumers need no destination instance. The main and tracing consumers
	 * read separate queues and never take each other's records.
	 */
	public static String getDMSData(){
	    return getDMSData(dmsDataQueue);
	}
	public static String getDMSDataForTracing() {
		return getDMSData(dmsDataQueueForTracing);
	}



    /**
     * @see oracle.dms.event.Destination#needsContext()
     */
    public boolean needsContext() {
        // handleEvent reads event.getExecutionContext() for logging, and ThreadInfo and the stop
        // record read it too, so DMS must supply the context.
        return true;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * These three hooks do nothing; setup and teardown happen in init and destroy.
     */
    public void initDestination() {
    }

    public void shutdownDestination() {
    }

    public void validate() {
    }

    /**
     * Any failure, such as a source that is not an HttpServletRequest, yields the empty string,
     * which ThreadInfo.getRequestName later reports as "^".
     */
    private static String getRequestName(Event event){
        String requestName = "";
        try {
            HttpServletRequest req = (HttpServletRequest)event.getSource();
            if (req != null) {
                requestName=req.getRequestURI();
            }
        } catch (Exception e){
        }
        return requestName;
    }
    /**
     * Tells whether JvmdEventSourceTypeFilter can be built, since its constructor calls
     * EventType.getEventTypesForSourceTypes. Returns false when the class or that method is
     * missing. Exceptions other than NoSuchMethodException in the method lookup leave the result
     * true.
     */
    public static boolean isEventFilterPresent(){
    	boolean filterPresent=true;
    	Class eventTypeClass=null;
    	Method filterMethod=null;
    	try{    		
    		eventTypeClass=Class.forName("oracle.dms.event.EventType");    		
    	}catch(Exception de){
    		filterPresent=false;
    	}
    	if (!filterPresent){
    		log.warning("oracle.dms.event.EventType class is not avaiable, dms is at older version");
    	}else{
    		try{
    			filterMethod=eventTypeClass.getMethod("getEventTypesForSourceTypes", new Class[]{EventSourceType[].class});
    			filterPresent = true;
    		}catch (NoSuchMethodException e){
    			filterPresent = false;
    			log.warning("oracle.dms.event.EventType getEventTypesForSourceTypes(EventSourceType) not found, disabling jvmd dms phase event");
    		}catch (Exception e){
    			
    			log.warning("unexpected error occur in isEventFilterPresent");
    		}
    	}
    	return filterPresent;
    }
}
