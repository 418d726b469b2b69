/*
 * Collects JMS destination and JDBC data source runtime metrics through MBeanDataFetcher, with one
 * static type-to-attributes map for each. Each fetch builds a new fetcher, so the JNDI lookup runs
 * on every call, and the fetch returns null if that lookup fails. JMS results are then re-keyed by
 * a server name taken from each instance's Parent attribute. The fetch methods read the first key
 * of their map, so they must not run after destroyWeblogicMBeanImpl has emptied the maps.
 */
package zenteto.wlsmbean.impl;

import zenteto.AgentLogger;
import zenteto.mbean.MBeanDataFetcher;
import zenteto.wlsmbean.WLSMBeanDataCollection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServerConnection;

/**
 * The class provides an approach of using JDBC and JMS metric's mbean types with
 * their mbean attributes.
 *
 */
public class WeblogicMBeanImpl implements WLSMBeanDataCollection{
	
	MBeanServerConnection mbeanConn = null;
	
	public static final String JMS_MBEAN_TYPE = "JMSDestinationRuntime";
	
	public static final String JDBC_MBEAN_TYPE = "JDBCDataSourceRuntime";

	/**
	 * Each map holds one entry, added in the static block; the getters hand out these same
	 * objects.
	 */
	private static final Map<String,String[]> jmsBeanAttrMapping = new HashMap<String,String[]>();
	
	private static final Map<String,String[]> jdbcBeanAttrMapping = new HashMap<String,String[]>();
	
	/**
	 * Parent must stay in this list because modifyMapForServerName reads it to rename instances.
	 */
	private static final String listJMSAttrs[] = { "MessagesCurrentCount", "MessagesReceivedCount", "BytesReceivedCount", "DestinationType", "Parent" };
	
	private static final String listJDBCAttrs[] = { "WaitingForConnectionCurrentCount", "WaitingForConnectionTotal", "WaitingForConnectionSuccessTotal", "ActiveConnectionsCurrentCount","ReserveRequestCount" };
	
	private static AgentLogger log = AgentLogger.getInstance(WeblogicMBeanImpl.class);
	
	
	static {
		jmsBeanAttrMapping.put(JMS_MBEAN_TYPE, listJMSAttrs);
		jdbcBeanAttrMapping.put(JDBC_MBEAN_TYPE, listJDBCAttrs);
	}
	

	public WeblogicMBeanImpl() {
	}

	public Map<String,Map<String,String>> getJMSData() {
		Map<String,Map<String,String>> retValue = null;
		MBeanDataFetcher mdf = null;
		
		try {
			mdf = new MBeanDataFetcher(MBeanDataFetcher.WLS_CONTEXT_LOOKUP);
		} catch (Exception e) {
			log.severe("Exception while intializing MBean data fetcher class ", e);
			return null;
		}

		// With one entry the first key is the only type; an emptied map makes this index throw
		// outside the try.
		String beantype = (String) jmsBeanAttrMapping.keySet().toArray()[0];
		String[] attributes = jmsBeanAttrMapping.get(beantype);

		try {
			// Fetch errors are logged and leave retValue null, and renaming only runs on a
			// non-null result.
			retValue = mdf.getValuesForComponent(beantype, attributes);
			if (retValue != null) {
				modifyMapForServerName(retValue);
			}
		} catch (Exception e) {
			log.severe("Exception while getting JMS Mbeans ", e);
		}
		return retValue;
	}

	
	public Map<String, Map<String, String>> getJDBCData() {
		Map<String, Map<String, String>> retValue = null;
		MBeanDataFetcher mdf = null;
		
		try {
			mdf = new MBeanDataFetcher(MBeanDataFetcher.WLS_CONTEXT_LOOKUP);
		} catch (Exception e) {
			log.severe("Exception while intializing MBean data fetcher class ", e);
			return null;
		}
		
		String beantype = (String) jdbcBeanAttrMapping.keySet().toArray()[0];
		String[] attributes = jdbcBeanAttrMapping.get(beantype);

		try {
			// Unlike the JMS path, JDBC instance names are returned without a server prefix.
			retValue = mdf.getValuesForComponent(beantype, attributes);
		} catch (Exception e) {
			log.severe("Exception while getting JDBC Mbeans ", e);
		}
		return retValue;
	}

	/*
	 * Processes the Map of MBeans ,replaces Instance name 
	 * with Server name prefixed e.g 
	 * 
	 * Server_Name!Instance_Name 
	 * 
	 * Only instances with a non-empty Parent attribute are renamed.
	 * 
	 */
		
	private void modifyMapForServerName(Map<String,Map<String, String>> mapMbean) {
		// Renames in two passes so the map is not changed while its key set is being iterated;
		// e.g. instance 'Q1' with Parent 'Name=AdminServer,Type=Server' becomes 'AdminServer!Q1'
		// with the same attribute map. Instances without Parent keep their key.
		String serverName = "";
		String instanceName = "";
		Map<String, String> attrMap = null;
		Map<String, String> processedServerMap = new HashMap<String,String>();
		
		for (Iterator<?> i = mapMbean.keySet().iterator(); i.hasNext();) {
			instanceName = (String) i.next();
			attrMap = mapMbean.get(instanceName);
			String parent = attrMap.get("Parent");
			
			if(parent != null && parent.length() > 0 ) {
					serverName = this.getServerNameFromParent(parent);
					processedServerMap.put(instanceName, serverName.concat("!").concat(instanceName));
				}
		}		
		
		for (Iterator<?> i = processedServerMap.keySet().iterator(); i.hasNext(); ) {			
		    instanceName = (String) i.next();
			// Put runs before remove so the attribute map is still read under the old key.
			mapMbean.put(processedServerMap.get(instanceName),mapMbean.get(instanceName));
			mapMbean.remove(instanceName);
		}
		
	}
	
	/**
	 * Clears the shared static maps, which also empties any map a getter has already returned.
	 */
	public static void destroyWeblogicMBeanImpl() {
		jmsBeanAttrMapping.clear();
		jdbcBeanAttrMapping.clear();
	}
	
	/*
	 *  Parent attribute of a Mbean e.g 
	 *  
	 *  Domain=base_domain,Type=Server,Name=AdminServer
	 *  
	 *  or 
	 *  
	 *  Name=webrtc_server1,Type=ServerRuntime	
	 * 
	 */
	private String getServerNameFromParent(String parent) {
		// Keeps the value after '=' of the last token starting with Name, e.g.
		// 'Name=webrtc_server1,Type=ServerRuntime' gives 'webrtc_server1'. No such token, or one
		// with nothing after '=', leaves an earlier value or the empty string, since the exception
		// is swallowed, and an empty name still produces keys like '!Q1'.
		String serverName = "";
		try {
			String serverStr[] = parent.split(",");			
			for(int m=0; m<serverStr.length; m++) {
				if(serverStr[m].startsWith("Name")) {
					serverName = serverStr[m].split("=")[1];
				}
			}
		} catch (Exception e) {
		}
		return serverName;
	}

	/**
	 * Returns the live static map, so changes made by callers affect later fetches.
	 */
	public Map<String, String[]> getMapJDBCMbeanAttrs() {
		return jdbcBeanAttrMapping;
	}

	public Map<String, String[]> getMapJMSMbeanAttrs() {
		return jmsBeanAttrMapping;
	}

}
