package zenteto;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.apm.DataProvider;
import oracle.apm.DataProviderRegistry;
import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;

/**
 * A DataProvider that captures DMS-related diagnostic data (ECID and RID)
 * for the active threads. The DataProvider checks if DMSContextManager
 * class is available on the classpath before registering itself.
 */
public class DMSDataProvider implements DataProvider {
    private static AgentLogger log = AgentLogger.getInstance(DMSDataProvider.class);
    
    /**
     * Shared across calls to rate-limit the capping message to one every 300 s, counting the
     * suppressed ones.
     */
    private static long lastReportTime = 0;
    private static int nCapCount = 0;

    /**
     * Registers the provider if availble on the classpath.
     * 
     * @return true if DMS is available
     */
    public static boolean init(){
        if(!isDMSEnabled()) return false;
        
        DataProviderRegistry.put("DMS", new DMSDataProvider());
        return true;
    }
    
    @Override
    public String getProviderName() {return "DMS";}
    
    /**
     * Checks if DMSContextManager class is available on the classpath.
     * 
     * @return true if the class can be loaded
     */
    public static boolean isDMSEnabled(){
        // NoClassDefFoundError and UnsupportedClassVersionError are Errors, not Exceptions, so
        // they need their own catches.
        boolean DMSEnabled = true;
        try{
            Class.forName("oracle.dms.context.DMSContextManager");
        }catch(Exception e){DMSEnabled = false;}
        catch (NoClassDefFoundError ec) { DMSEnabled = false;}
        catch (UnsupportedClassVersionError ec) {DMSEnabled = false;}
        
        return DMSEnabled;
    }
    
    
    public static boolean isOJDLAvailable(){
        boolean result = true;
        try{
            Class.forName("oracle.core.ojdl.LogMessage");
        }catch(Exception e){result = false;}
        catch (NoClassDefFoundError ec) { result = false;}
        catch (UnsupportedClassVersionError ec) {result = false;}
        
        if(!result) {
        	
        	log.warning("ojdl.jar is not avaiable, it is required to enable capture dms phase sensor and execution events");
        }
        return result;
    }
    
    /**
     * Returns the active threads collected by the agent, capped to
     * Args.maxThreadsProcessedByDms for poll/trace requests.
     * 
     * @return the threads, or null if there are none or the cap is not positive
     */
    private Thread[] getThreads(){
        Object[] _threads = ExtDataProviders.getThreadArray();
        Thread[] threads = null;
        
        // When the cap is not positive or there are no threads this returns null, and getData
        // returns null too.
        if(_threads!= null && _threads.length > 0 && Args.maxThreadsProcessedByDms > 0) {
        	int _iCapThreads = _threads.length;
        	// The cap applies only to poll or trace requests. Other requests process every thread.
        	if(!ExtDataProviders.isPollOrTrace())
        	{
                log.fine("DMS optimization is skipped for non-poll/trace requests");
        	}
        	else
        	{
            	if (_threads.length > Args.maxThreadsProcessedByDms) {
					// caping it
					_iCapThreads = Args.maxThreadsProcessedByDms;
					long _currentTime = System.currentTimeMillis();
					// An example: if the last report was 400000 ms ago, the span is 400 s, which
					// is above 300, so the message is logged again.
					int _iSpanSecs = (int) ((_currentTime - lastReportTime) / 1000.0);
					if (lastReportTime == 0) {
						log.info(new StringBuilder().append("Have ").append(_threads.length)
								.append(" JVMD active threads. ").append("Will cap ").append(" DMS processing to ")
								.append(Args.maxThreadsProcessedByDms).append(" threads according to web.xml.")
								.toString());
						lastReportTime = _currentTime;
					} else if (_iSpanSecs > 300) {
						log.info(new StringBuilder().append("Have ").append(_threads.length)
								.append(" JVMD active threads. ").append("Will cap ").append(" DMS processing to ")
								.append(Args.maxThreadsProcessedByDms).append(" threads according to web.xml.")
								.append(" Similar optimization occurred ").append(nCapCount).append(" times in last ")
								.append(_iSpanSecs).append(" seconds.").toString());
						nCapCount = 0;
						lastReportTime = _currentTime;
					} else {
						nCapCount++;
					}
            	}
        	}
        	
        	//create an array of size to hold the threads collected by agent
            threads = new Thread[_iCapThreads];
            //cast each object
            for(int x=0;x<_iCapThreads;x++) {
                //this requires that only active threads are returned
                threads[x] = (Thread)(_threads[x]);
            }
        }        
        return threads;
    }

    @Override
    public Map<Thread, Map<String, Object>> getData() {
        Map<Thread,Map<String,Object>> map = null;
        Thread[] threads = getThreads();
        
        if(threads == null)
        	return null;
        
        map = new HashMap<Thread,Map<String,Object>>();
        for(Thread t:threads) {
            ExecutionContext ctx = DMSContextManager.getContext(t.getId());
            String ecid,rid;
            // If ctx is null both reads throw NullPointerException, and the value is stored as
            // null.
            try{ecid=ctx.getECID();}catch(NullPointerException e){ecid=null;}
			try {
				rid = ctx.getRIDasString();
			} catch (NullPointerException e) {
				rid = null;
			}
            Map<String,Object> dataMap = new HashMap<String,Object>();
            dataMap.put("ECID", ecid);
            dataMap.put("RID", rid);
            // Each thread gets an entry even when ECID and RID are both null.
            map.put(t, dataMap);
        }
        if(log.isLoggable(Level.FINE))
        	log.fine("DMSDataProvider.getData() iterated over "+threads.length+" active threads.");
        return map;
    }

}
