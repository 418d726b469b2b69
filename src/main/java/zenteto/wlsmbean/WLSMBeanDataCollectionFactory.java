package zenteto.wlsmbean;

import zenteto.wlsmbean.impl.WeblogicMBeanImpl;

public class WLSMBeanDataCollectionFactory {
	
	/**
	 * One shared instance is handed to every caller.
	 */
	private static WLSMBeanDataCollection mdaCollection = new WeblogicMBeanImpl();
	
	/*
	 * Returns the mdaCollection instance for the required type.
	 * 
	 * Only the weblogic type is supported; any other type yields null.
	 * 
	 */
	public static WLSMBeanDataCollection getMDACollectionInstance(String instType) {
		
		// Matched ignoring case. A null instType throws NullPointerException.
		if(instType.equalsIgnoreCase("weblogic")) {
			return mdaCollection;
		}
		return null;
	}
	
	/**
	 * After this call, even "weblogic" gets null.
	 */
	public static void destroyWLSMBeanDataCollectionFactory() {
		mdaCollection = null;
	}
	
}
