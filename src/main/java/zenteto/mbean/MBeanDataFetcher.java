/*
 * Reads JMX attribute values from MBeans on a server found by a JNDI lookup. The constructor
 * resolves that server once and every query runs against it. The string overload of
 * getValuesForComponent builds an ObjectName pattern and lists the matching instances. It keys
 * each instance by the value after its NAME= key, then fills the instance through the ObjectName
 * overload, which turns each attribute into a string. The result maps instance name to attribute
 * name to value.
 */
package zenteto.mbean;

import zenteto.AgentLogger;
import zenteto.wlsmbean.WLSMBeanException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MBeanDataFetcher {
	
	/**
	 * JNDI name that WeblogicMBeanImpl passes to the constructor to reach the runtime MBean
	 * server.
	 */
	public static final String WLS_CONTEXT_LOOKUP = "java:comp/env/jmx/runtime";

	private static final String DOMAIN_DELIM = ":";
	private static final String DEFAULT_DOMAIN = "com.bea";

	MBeanServerConnection server = null;
	private static AgentLogger log = AgentLogger.getInstance(MBeanDataFetcher.class);

	/**
	 * This constructor inits the MBeanServerConnection instance to
	 * server.
	 * @param context_lookup_name - Context lookup name for container specific MbeanServerConnection lookup.
	 * @throws Exception
	 */
	public MBeanDataFetcher(String context_lookup_name) throws Exception {
		try {
			server = getRuntimeMBeanServerConnection(context_lookup_name);
		} catch (Exception e) {
			log.severe("Exception while getting MBean Server connection", e);
			throw e;
		}
	}
	
	/**
	 * Looks the name up in a fresh InitialContext and casts the result to MBeanServer, so a bound
	 * object of another type throws ClassCastException; the context is closed in finally even when
	 * lookup fails.
	 */
	private MBeanServerConnection getRuntimeMBeanServerConnection(String context_lookup_name) throws NamingException {
		MBeanServerConnection mbeanserver = null;
		InitialContext initialContext = new InitialContext();
		try {
			mbeanserver = (MBeanServer) initialContext.lookup(context_lookup_name);
		} finally {
			initialContext.close();
		}

		return mbeanserver;
	}

	/**
	 * Reads attributes in array order; a null value, a missing attribute or an MBeanException
	 * becomes an empty string, so every requested name gets an entry, while other JMX errors
	 * propagate. The map is created lazily, so an empty attributes array returns null rather than
	 * an empty map.
	 */
	public Map<String, String> getValuesForComponent(ObjectName component, String[] attributes)
			throws InstanceNotFoundException, ReflectionException, IOException {
		Map<String, String> retVal = null;
		for (int i = 0; i < attributes.length; i++) {
			String attName = attributes[i];
			String value = "";
			try {
				Object valObj = server.getAttribute(component, attName);
				value = (valObj == null) ? "" : valObj.toString();
			} catch (AttributeNotFoundException e) {
				log.warning("AttributeNotFoundException while getting attribute: " + attName, e);
			} catch (MBeanException e) {
				log.warning("MBeanException while getting attribute: " + attName, e);
			}
			if (retVal == null) {
				retVal = new HashMap<>();
			}
			retVal.put(attName, value);
		}
		return retVal;
	}

	/**
	 * Asks the server for every name matching the pattern from constructObjName, with no further
	 * query filter.
	 */
	private Set<ObjectName> getInstancesForComponent(String mbean_type)
			throws MalformedObjectNameException, NullPointerException, IOException {
		String objName = constructObjName(mbean_type);

		ObjectName onme = null;
		onme = new ObjectName(objName);

		return server.queryNames(onme, null);
	}

	/**
	 * Returns the text after the first comma-separated token whose uppercase form contains NAME=,
	 * keeping its case; e.g. 'com.bea:Name=Q1,Type=JMSDestinationRuntime' gives token
	 * 'com.bea:Name=Q1' and result 'Q1'. Null input or no such token gives null.
	 */
	private static String getInstanceName(String objectName) {

		if (objectName == null) { // put in some protection
			return null;
		}

		String delim = ","; // Attribute delimiter string
		String nameAttribute = "NAME="; // Name attribute string
		int nameIndex = -1; // initialized to return value if string not
											// found

		StringTokenizer st = new StringTokenizer(objectName, delim);

		String currentToken = null;
		while (st.hasMoreTokens()) {
			currentToken = st.nextToken();
			nameIndex = currentToken.toUpperCase().indexOf(nameAttribute);
			if (nameIndex != -1) {
				break;
			}
		}

		if (nameIndex != -1) {
			return currentToken.substring(nameIndex + nameAttribute.length());
		}

		return null;
	}

	/**
	 * Any instance without a name key aborts the whole call with WLSMBeanException, as does any
	 * failure reading its attributes. Instances that yield the same name overwrite earlier ones,
	 * and no matches leave the result null.
	 */
	public Map<String, Map<String, String>> getValuesForComponent(String mbean_type, String[] attributes)
			throws WLSMBeanException, MalformedObjectNameException,
			NullPointerException, IOException {

		Map<String, Map<String, String>> retVal = null;
		Map<String, String> valForInst = null;

		Set<ObjectName> instances = getInstancesForComponent(mbean_type);

		if (instances == null) {
			throw new WLSMBeanException("No Instances Found for :" + mbean_type);
		}

		for (ObjectName onInstance : instances) {

			String instanceName = null;
			instanceName = getInstanceName(onInstance.getCanonicalName());

			if (instanceName == null) {
				throw new WLSMBeanException("Instance Name NULL" + onInstance.getCanonicalName());
			}

			try {
				valForInst = getValuesForComponent(onInstance, attributes);
			} catch (Exception e) {
				throw new WLSMBeanException(e);
			}

			if (retVal == null) {
				retVal = new HashMap<>();
			}
			retVal.put(instanceName, valForInst);
		}
		return retVal;
	}

	/**
	 * A type without a colon becomes a wildcard pattern in the default domain, e.g.
	 * 'JDBCDataSourceRuntime' gives 'com.bea:Type=JDBCDataSourceRuntime,*'; a type containing a
	 * colon is used unchanged as a full pattern.
	 */
	private String constructObjName(String mbeanType) {
		String mBeanPatternName = null;
		if (mbeanType.indexOf(DOMAIN_DELIM) == -1) {
			mBeanPatternName = new String(DEFAULT_DOMAIN + DOMAIN_DELIM + "Type=" + mbeanType + "," + "*");
		} else {
			mBeanPatternName = mbeanType;
		}

		return mBeanPatternName;
	}

}
