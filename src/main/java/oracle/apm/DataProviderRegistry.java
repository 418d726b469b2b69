/*
 * Holds one static map from module name to provider object; put and get lock on the class, yet get
 * returns the live map itself.
 */
package oracle.apm;

import java.util.HashMap;
import java.util.Map;

public class DataProviderRegistry {
	
	private static Map<String, Object> dataProviderMap = new HashMap<String, Object>();
	
	public static synchronized void put(String module_name, Object provider_obj) {
		dataProviderMap.put(module_name, provider_obj);
	}

	public static synchronized Map<String, Object> get() {
		return dataProviderMap;
	}
}
