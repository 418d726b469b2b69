/*
 * Reads the running WebLogic server's name, address, ports, version and enabled flags through JMX.
 * getServerData reaches the runtime MBean server by a JNDI lookup and reflection, and copies five
 * ServerRuntime attributes into a map of strings. The single-value getters instead ask each MBean
 * server found by MBeanServerFactory. They read ServerName from the RuntimeService MBean and,
 * apart from getServerName, build the ServerRuntime object name from it to read one attribute. A
 * later server overwrites an earlier answer, and failures are printed and skipped, so the starting
 * value (0, null or false) stays when no server answers.
 */
package zenteto.appserver.weblogic;

import zenteto.AgentLogger;
import zenteto.appserver.Server;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * JVMDAgent server implementation for Weblogic.
 * 
 */
public class WeblogicServerImpl implements Server {
	private static AgentLogger log = AgentLogger.getInstance(WeblogicServerImpl.class);

	@Override
	public Map<String, String> getServerData() {
		Object serverRuntimeObj = null;
		String[] attributeNames;
		Class<?> initialContextClass;
		Class<?> mBeanServerClass;
		Class<?> objectNameClass;
		HashMap<String, String> weblogicAttributesMap = null;
		try {
			// If any of the three classes cannot be loaded, the method logs and returns null
			// before any JNDI lookup.
			initialContextClass = Class.forName("javax.naming.InitialContext");
			mBeanServerClass = Class.forName("javax.management.MBeanServer");
			objectNameClass = Class.forName("javax.management.ObjectName");
		} catch (ClassNotFoundException e) {
			log.severe("ClassNotFoundException Occured->" + e.getMessage() + ".Not setting weblogic server port via JMX");
			return null;
		}
		try {
			// Look up the runtime MBean server through JNDI and read the
			// ServerRuntime attributes reflectively.
			Object initialContextObj = initialContextClass.newInstance();
			Method lookupMethod = initialContextClass.getMethod("lookup", new Class[] { String.class });
			// The object bound at this JNDI name is used as the MBean server. getAttribute is
			// invoked on it through MBeanServer's Method, so it must implement that interface.
			Object activeServerObj = lookupMethod.invoke(initialContextObj, new Object[] { "java:comp/env/jmx/runtime" });
			Constructor<?> objectNameConstructor = objectNameClass.getDeclaredConstructor(new Class[] { String.class });
			Object runtimeServiceObjectNameInstanceObj = objectNameConstructor
					.newInstance(new Object[] { "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean" });

			Method getAttributeMethod = mBeanServerClass.getMethod("getAttribute", new Class[] { objectNameClass, String.class });
			// The RuntimeService's ServerRuntime attribute gives the name of this server's runtime
			// MBean, which the loop passes as the ObjectName argument of each getAttribute call.
			serverRuntimeObj = getAttributeMethod.invoke(activeServerObj, new Object[] { runtimeServiceObjectNameInstanceObj, "ServerRuntime" });
			attributeNames = new String[] { "ListenAddress", "ListenPort", "ListenPortEnabled", "SSLListenPort", "SSLListenPortEnabled" };
			// Created only after the lookups succeed, so a failure before this point returns null,
			// while a failure inside the loop returns the attributes read so far.
			weblogicAttributesMap = new HashMap<String, String>();
			for (int index = 0; index < attributeNames.length; index++) {
				Object attributeValue = getAttributeMethod.invoke(activeServerObj, new Object[] { serverRuntimeObj, attributeNames[index] });
				// Null attributes are left out rather than stored as "null". The others are stored
				// through toString, so an Integer port 8001 becomes "8001" and a Boolean becomes
				// "true" or "false".
				if (attributeValue != null) {
					weblogicAttributesMap.put(attributeNames[index], attributeValue.toString());
				}
			}
		} catch (Exception e) {
			// An exception raised inside an invoked method arrives wrapped in
			// InvocationTargetException, so the message logged is the wrapper's, not the cause's.
			log.severe("Exception Occured while fetching weblogic attrs via JMX. " + e.getMessage() + ".Not setting weblogic server port via JMX");
		}
		return weblogicAttributesMap;
	}

	@Override
	public int getHTTPPort() {
		// Lists every MBean server created through MBeanServerFactory in this JVM; each one is
		// asked in turn.
		List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator<MBeanServer> i = mbeanServers.iterator();
		// Stays 0 when the list is empty or when every server fails.
		Integer httpPort = Integer.valueOf(0);

		while (i.hasNext()) {
			MBeanServer serv = i.next();
			try {
				// A server without this RuntimeService MBean throws, is printed and skipped, and
				// the value from an earlier server is kept.
				ObjectName adminObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

				// Get name to find server config MBean
				String serverName = (String) serv.getAttribute(adminObjectName, "ServerName");

				// A ServerName of "ms1" gives "com.bea:Name=ms1,Type=ServerRuntime".
				ObjectName server = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
				// The cast needs an Integer; a ClassCastException is caught like any other
				// failure. A later server that answers overwrites this value.
				httpPort = (Integer) serv.getAttribute(server, "ListenPort");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return httpPort;
	}

	@Override
	public String getHostName() {
		List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator<MBeanServer> i = mbeanServers.iterator();
		String hostName = null;

		while (i.hasNext()) {
			MBeanServer serv = i.next();
			try {
				ObjectName adminObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

				// Get name to find server config MBean
				String serverName = (String) serv.getAttribute(adminObjectName, "ServerName");

				ObjectName server = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
				// Same lookup as getHTTPPort, reading the String ListenAddress; the result is null
				// when no server answers.
				hostName = (String) serv.getAttribute(server, "ListenAddress");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hostName;
	}

	@Override
	public int getSSLPort() {
		List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator<MBeanServer> i = mbeanServers.iterator();
		Integer sslPort = Integer.valueOf(0);

		while (i.hasNext()) {
			MBeanServer serv = i.next();
			try {
				ObjectName adminObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

				// Get name to find server config MBean
				String serverName = (String) serv.getAttribute(adminObjectName, "ServerName");

				ObjectName server = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
				// Same lookup, reading SSLListenPort; the result is 0 when no server answers.
				sslPort = (Integer) serv.getAttribute(server, "SSLListenPort");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sslPort;
	}

	@Override
	public String getServerName() {
		List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator<MBeanServer> i = mbeanServers.iterator();
		String serverName = null;

		while (i.hasNext()) {
			MBeanServer serv = i.next();
			try {
				ObjectName adminObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

				// Read straight from the RuntimeService, without the ServerRuntime step the other
				// getters take.
				serverName = (String) serv.getAttribute(adminObjectName, "ServerName");
				log.info("Obtained ServerName = " + serverName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return serverName;
	}

	@Override
	public String getVersion() {
		List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator<MBeanServer> i = mbeanServers.iterator();
		String version = null;

		while (i.hasNext()) {
			MBeanServer serv = i.next();
			try {
				ObjectName adminObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

				// Get name to find server config MBean
				String serverName = (String) serv.getAttribute(adminObjectName, "ServerName");

				ObjectName server = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
				// VersionNumber of the ServerRuntime MBean, cast to String; the result is null
				// when no server answers.
				version = (String) serv.getAttribute(server, "VersionNumber");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return version;
	}
	
	/**
	 * The last MBean server that answers decides the result. Returns false when none answers.
	 */
	@Override
	public boolean isHTTPEnabled() {
		List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator<MBeanServer> i = mbeanServers.iterator();
		Boolean httpEnabled = Boolean.valueOf(false);

		while (i.hasNext()) {
			MBeanServer serv = i.next();
			try {
				ObjectName adminObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

				// Get name to find server config MBean
				String serverName = (String) serv.getAttribute(adminObjectName, "ServerName");

				ObjectName server = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
				// Overwrites the result of any earlier server, including one that answered true.
				httpEnabled= (Boolean) serv.getAttribute(server, "ListenPortEnabled");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return httpEnabled;
	}
	
	/**
	 * The last MBean server that answers decides the result. Returns false when none answers.
	 */
	@Override
	public boolean isSSLEnabled() {
		List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator<MBeanServer> i = mbeanServers.iterator();
		Boolean httpsEnabled = Boolean.valueOf(false);

		while (i.hasNext()) {
			MBeanServer serv = i.next();
			try {
				ObjectName adminObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

				// Get name to find server config MBean
				String serverName = (String) serv.getAttribute(adminObjectName, "ServerName");

				ObjectName server = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
				// Same steps as isHTTPEnabled, reading SSLListenPortEnabled instead.
				httpsEnabled= (Boolean) serv.getAttribute(server, "SSLListenPortEnabled");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return httpsEnabled;
	}

}
