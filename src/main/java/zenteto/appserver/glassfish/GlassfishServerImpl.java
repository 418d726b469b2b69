/*
 * Reads listener ports and the host name of a GlassFish web container by querying every MBean
 * server known to MBeanServerFactory for glassfish-web Connector and Host beans. getServerData
 * gathers all values into one map, while getHTTPPort, getSSLPort and getHostName each repeat only
 * their own query, and nothing is cached between calls. Lookup failures are swallowed, so callers
 * see defaults such as port 0 instead of exceptions.
 */
package zenteto.appserver.glassfish;

import zenteto.AgentLogger;
import zenteto.appserver.Server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class GlassfishServerImpl implements Server {
	private static AgentLogger log = AgentLogger.getInstance(GlassfishServerImpl.class);

	/**
	 * Suffix appended to both port values in getServerData, so HTTP port 8080 is stored as
	 * "8080_gls".
	 */
	public static final String GLASSFISH_IDENTIFIER = "_gls";

	public Map<String, String> getServerData() {
		Map map = new HashMap();
		// Passing null returns every MBean server created through MBeanServerFactory in this JVM.
		List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
		String serverName = "";

		Integer sslPort = Integer.valueOf(0);
		Integer httpPort = Integer.valueOf(0);
		Boolean isSSLListenPortEnabled = Boolean.valueOf(false);
		// The flags persist across MBean servers, so the first secure and the first non-secure
		// connector found keep their ports.
		Boolean isHTTPListenPortEnabled = Boolean.valueOf(false);

		String listenAddress = "";
		for (MBeanServer mbeanServer : mbeans)
			try {
				ObjectName connUrl = new ObjectName("glassfish-web:type=Connector,*");
				Set<ObjectName> objSet = mbeanServer.queryNames(connUrl, null);
				for (ObjectName Obj : objSet) {
					// A connector whose "secure" attribute is missing throws inside the try, which
					// abandons the rest of this MBean server.
					Boolean isSecure = (Boolean) mbeanServer.getAttribute(Obj, "secure");
					if ((isSecure.booleanValue()) && (!isSSLListenPortEnabled.booleanValue())) {
						isSSLListenPortEnabled = Boolean.valueOf(true);
						sslPort = (Integer) mbeanServer.getAttribute(Obj, "port");
					}
					if ((!isSecure.booleanValue()) && (!isHTTPListenPortEnabled.booleanValue())) {
						isHTTPListenPortEnabled = Boolean.valueOf(true);
						httpPort = (Integer) mbeanServer.getAttribute(Obj, "port");
					}
					if ((isSSLListenPortEnabled.booleanValue()) && (isHTTPListenPortEnabled.booleanValue())) {
						break;
					}
				}
				ObjectName serverNameUrl = new ObjectName("glassfish-web:type=Host,*");

				Set<ObjectName> serverObjSet = mbeanServer.queryNames(serverNameUrl, null);

				// Each host overwrites serverName with its first alias, so the last host iterated
				// wins.
				for (ObjectName Obj : serverObjSet) {
					String[] hostNames = (String[]) mbeanServer.getAttribute(Obj, "aliases");
					serverName = hostNames[0];
				}
			} catch (Exception ex) {
			}
		// Entries are written even when nothing was found, for example "0_gls" and "false".
		map.put("ListenPort", httpPort.toString() + GLASSFISH_IDENTIFIER);
		map.put("ListenAddress", serverName + "/" + listenAddress);
		map.put("ListenPortEnabled", isHTTPListenPortEnabled.toString());
		map.put("SSLListenPort", sslPort.toString() + GLASSFISH_IDENTIFIER);
		map.put("SSLListenPortEnabled", isSSLListenPortEnabled.toString());

		log.fine(" glassfish information:");
		log.fine("ListenPort----" + httpPort.toString());
		log.fine("ListenAddress---" + serverName + "/" + listenAddress);
		log.fine("ListenPortEnabled---" + isHTTPListenPortEnabled.toString());
		log.fine("SSLListenPort----" + sslPort.toString());
		log.fine("SSLListenPortEnabled----" + isSSLListenPortEnabled.toString());
		return map;
	}

	/**
	 * Returns the port of the first non-secure connector. The check at the top of the loop stops
	 * as soon as an earlier MBean server gave a nonzero port, and 0 comes back when none did.
	 */
	public int getHTTPPort() {
		List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
		Integer ListenPort = Integer.valueOf(0);
		for (MBeanServer mbeanServer : mbeans) {
			if (ListenPort.intValue() != 0) {
				return ListenPort.intValue();
			}
			try {
				ObjectName connUrl = new ObjectName("glassfish-web:type=Connector,*");
				Set<ObjectName> objSet = mbeanServer.queryNames(connUrl, null);
				for (ObjectName Obj : objSet) {
					Boolean isSecure = (Boolean) mbeanServer.getAttribute(Obj, "secure");
					if (!isSecure.booleanValue()) {
						ListenPort = (Integer) mbeanServer.getAttribute(Obj, "port");
						break;
					}
				}
			} catch (Exception ex) {
			}
		}
		return ListenPort;
	}

	/**
	 * Returns the first alias of the last Host bean seen across all MBean servers, or null when
	 * there is none; errors are printed, not thrown.
	 */
	public String getHostName() {
		List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);

		String serverName = null;
		for (MBeanServer mbeanServer : mbeans) {
			try {
				ObjectName serverNameUrl = new ObjectName("glassfish-web:type=Host,*");

				Set<ObjectName> serverObjSet = mbeanServer.queryNames(serverNameUrl, null);

				for (ObjectName Obj : serverObjSet) {
					String[] hostNames = (String[]) mbeanServer.getAttribute(Obj, "aliases");
					serverName = hostNames[0];
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return serverName;
	}

	/**
	 * Mirrors getHTTPPort but takes the first connector whose secure flag is true.
	 */
	public int getSSLPort() {
		List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
		Integer sslPort = Integer.valueOf(0);
		for (MBeanServer mbeanServer : mbeans) {
			if (sslPort.intValue() != 0) {
				return sslPort.intValue();
			}
			try {
				ObjectName connUrl = new ObjectName("glassfish-web:type=Connector,*");
				Set<ObjectName> objSet = mbeanServer.queryNames(connUrl, null);
				for (ObjectName Obj : objSet) {
					Boolean isSecure = (Boolean) mbeanServer.getAttribute(Obj, "secure");
					if (isSecure.booleanValue()) {
						sslPort = (Integer) mbeanServer.getAttribute(Obj, "port");
						break;
					}
				}
			} catch (Exception ex) {
			}
		}
		return sslPort.intValue();
	}

	public String getVersion() {
		return null;
	}

	public String getServerName() {
		return "Unknown";
	}

	/**
	 * Both flags are constant true whatever the connectors report; the measured flags appear only
	 * in the map from getServerData.
	 */
	public boolean isHTTPEnabled() {
		return true;
	}

	public boolean isSSLEnabled() {
		return true;
	}
}
