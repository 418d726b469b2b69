package oracle.apm;

import java.util.Map;

/**
 * getData groups metric values, keyed by metric id, per thread.
 */
public interface DataProvider {
	String getProviderName();
	
	/*
	 * map of threads to a map of data points keyed by metric id
	 */
	Map<Thread, Map<String, Object> > getData();
}
