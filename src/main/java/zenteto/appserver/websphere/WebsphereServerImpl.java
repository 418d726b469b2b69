/*
 * Works out a WebSphere server's host and its HTTP and HTTPS ports from the server's configuration
 * files, whose location comes from the JVM's input arguments. Every port it stores has
 * WEBSPHERE_IDENTIFIER appended, so port 9080 is stored as "9080_was". The other accessors return
 * fixed values and read nothing.
 */
package zenteto.appserver.websphere;

import zenteto.AgentLogger;
import zenteto.XMLHelper;
import zenteto.appserver.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * JVMDAgent server implementation for WebSphere.
 * 
 */
public class WebsphereServerImpl implements Server {

	private static AgentLogger log = AgentLogger.getInstance(WebsphereServerImpl.class);
	/**
	 * Suffix appended to every port string that getServerData stores, from either file.
	 */
	public static final String WEBSPHERE_IDENTIFIER = "_was";

	/**
	 * Finds the config root, cell, node and server from the JVM arguments. Reads host and ports
	 * from serverindex.xml, then falls back to scanning server.xml if either port is missing.
	 */
	@SuppressWarnings("unused")
	@Override
	public Map<String, String> getServerData() {

		Map<String, String> attributesMap = null;

		try {
			RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
			List<String> arguments = runtimeMxBean.getInputArguments();
			String WASServerName = null;
			String WASNodeName = null;
			String WASCellName = null;
			String WASConfigRoot = null;
			String jvmVer = System.getProperty("java.version");
			String jvmVendor = System.getProperty("java.vendor");
			boolean gcpolicy_found = false;
			// The subpool check applies only on IBM JVMs whose version string contains "1.5".
			// There the method returns null at once, since the map has not yet been created.
			if (jvmVendor != null && jvmVendor.contains("IBM") && jvmVer != null
					&& jvmVer.contains("1.5")) {
				gcpolicy_found = true;
			}
			for (String arg : arguments) {
				if (gcpolicy_found && arg.contains("-Xgcpolicy:subpool")) {
					log.severe("JVMDAgent doesn't support GC Policy Subpool. Some of the functionalities may not work correctly");
					return attributesMap;
				}
				// The value is split on spaces and its last four tokens are taken as config root,
				// cell, node and server. For example, "-Dsun.java.command=com.x.Main /cfg c1 n1
				// s1" gives root "/cfg", cell c1, node n1 and server s1. A later such argument
				// replaces an earlier one, and fewer than four tokens throws, so the outer catch
				// returns null.
				if (arg.startsWith("-Dsun.java.command=")) {
					String[] ar = arg.split(" ");
					int len = ar.length;
					WASServerName = ar[(len - 1)];
					WASNodeName = ar[(len - 2)];
					WASCellName = ar[(len - 3)];
					WASConfigRoot = ar[(len - 4)];
				}
			}

			// Each server's configuration is servers/<server>/server.xml. If no sun.java.command
			// argument was seen, MessageFormat renders each null as "null" in both paths.
			String serverXMLFileName = "server.xml";
			String WASServerFileFormat = "{0}/cells/{1}/nodes/{2}/servers/{3}/{4}";

			String WASServerIndexFileFormat = "{0}/cells/{1}/nodes/{2}/serverindex.xml";
			// With the values above this gives "/cfg/cells/c1/nodes/n1/servers/s1/server.xml", and
			// the index path is "/cfg/cells/c1/nodes/n1/serverindex.xml".
			String serverXmlPath = MessageFormat.format(WASServerFileFormat,
					new Object[] { WASConfigRoot, WASCellName, WASNodeName,
							WASServerName, serverXMLFileName });

			String serverindexXmlPath = MessageFormat.format(
					WASServerIndexFileFormat, new Object[] { WASConfigRoot,
							WASCellName, WASNodeName });
			log.fine("serverXmlPath: " + serverXmlPath);
			log.fine("serverindexXmlPath: " + serverindexXmlPath);

			InputSource xmlSource = null;
			try {
				// Created before serverindex.xml is opened, so a missing or unreadable file leaves
				// an empty map and the server.xml fallback runs.
				attributesMap = new HashMap<String, String>();
				xmlSource = new InputSource(new FileInputStream(new File(
						serverindexXmlPath)));
				// Matches hostName attributes anywhere in the document, not only in this server's
				// entry.
				String xpath = "//@hostName";
				Node listenAddressNode = XMLHelper.getNodeForXPath(xmlSource,
						xpath);
				if (listenAddressNode != null) {
					String addr = listenAddressNode.getNodeValue();
					attributesMap.put("ListenAddress", addr);
    				log.fine("ListenAddress" + addr);

				}

				// Selects the WC_defaulthost endpoint of the serverEntries whose serverName equals
				// the server name from the arguments; its port becomes ListenPort.
				xpath = "//serverEntries[@serverName=\"" + WASServerName
						+ "\"]/specialEndpoints[@endPointName"
						+ "=\"WC_defaulthost\"]/endPoint";
				// Each query opens the file again, since an InputSource's stream can be read only
				// once.
				xmlSource = new InputSource(new FileInputStream(new File(
						serverindexXmlPath)));
				Node portNode = XMLHelper.getNodeForXPath(xmlSource, xpath);
				if (portNode != null) {
					NamedNodeMap p = portNode.getAttributes();
					Node portValueNode = p.getNamedItem("port");
					if (portValueNode != null) {
						String httpPort = portValueNode.getNodeValue();
						attributesMap.put("ListenPort", httpPort
								+ WEBSPHERE_IDENTIFIER);
						attributesMap.put("ListenPortEnabled", "true");
						log.info("ListenPort for WAS: " + httpPort);
					}
				}
				// The same lookup for WC_defaulthost_secure, whose port becomes SSLListenPort.
				xpath = "//serverEntries[@serverName=\""
						+ WASServerName
						+ "\"]/specialEndpoints[@endPointName=\"WC_defaulthost_secure\"]/endPoint";
				xmlSource = new InputSource(new FileInputStream(new File(
						serverindexXmlPath)));
				Node secureportNode = XMLHelper.getNodeForXPath(xmlSource,
						xpath);
				if (secureportNode != null) {
					NamedNodeMap sp = secureportNode.getAttributes();
					Node portValueNode = sp.getNamedItem("port");
					if (portValueNode != null) {
						String httpsPort = portValueNode.getNodeValue();
						attributesMap.put("SSLListenPort", httpsPort
								+ WEBSPHERE_IDENTIFIER);
						attributesMap.put("SSLListenPortEnabled", "true");
						log.info("SSLListenPort for WAS :" + httpsPort);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The fallback keeps ListenAddress and any port already found in serverindex.xml over
			// what server.xml gives.
			if ((attributesMap == null)
					|| (!attributesMap.containsKey("ListenPort"))
					|| (!attributesMap.containsKey("SSLListenPort"))) {
				// Fall back to scanning the transports in server.xml
				Map<String, String> serverindexMap = attributesMap;
				// serverindexMap is the map made above and is never null here, so the putAll at
				// the end has entries to copy.
				attributesMap = new HashMap<String, String>();
				File serverXMLFile = new File(serverXmlPath);
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(
							serverXMLFile));
					String line = "";

					boolean isSSLEnabled = false;
					while ((line = reader.readLine()) != null) {
						// The flag is reset for every line, so only an sslEnabled value on the
						// same <transports line counts.
						isSSLEnabled = false;
						if (line.toLowerCase().contains("<transports")) {
							String sEnabled;
							if (line.toLowerCase()
									.contains("sslenabled=\"")) {
								// Adding 12 skips the text sslenabled=" itself; for
								// sslEnabled="true" the substring between the quotes is "true".
								int x1 = line.toLowerCase().lastIndexOf(
										"sslenabled=\"") + 12;
								int x2 = line.toLowerCase().indexOf("\"",
										x1);
								sEnabled = line.substring(x1, x2);
								if ((sEnabled != null)
										&& (sEnabled
												.equalsIgnoreCase("true"))) {
									isSSLEnabled = true;
								}
							}
							// The port must be on the line right after <transports. That line is
							// consumed here, so it is never tested for <transports itself. At end
							// of file it is null, which throws and ends the scan through the catch
							// below.
							String nextLine = reader.readLine();
							if (nextLine.toLowerCase().contains("port=\"")) {
								// Adding 6 skips port=" after the last "port" on the line; for
								// port="9443" the substring is "9443".
								int x1 = nextLine.toLowerCase()
										.lastIndexOf("port") + 6;
								int x2 = nextLine.toLowerCase().indexOf(
										"\"", x1);
								String port = nextLine.substring(x1, x2);
								if (isSSLEnabled) {
									attributesMap.put("SSLListenPort",
											port + WEBSPHERE_IDENTIFIER);
									attributesMap.put(
											"SSLListenPortEnabled", "true");
								} else {
									attributesMap.put("ListenPort", port
											+ WEBSPHERE_IDENTIFIER);
									attributesMap.put("ListenPortEnabled",
											"true");
								}
							}
						}
					}
					
				} catch (Exception e) {
					log.severe(e.getMessage());
				} finally {
					if (reader != null) {
						// Closing in finally releases the file even after a parse failure; an
						// IOException from close goes to the outer catch.
						reader.close();
					}
				}
				attributesMap.putAll(serverindexMap);
			}
		} catch (Exception e) {
			// Returns whatever map exists: null if the argument scan failed, otherwise the map as
			// far as it was filled.
			log.severe(e.getMessage());
			e.printStackTrace();
		}

		return attributesMap;
	}

	@Override
	public String getServerName() {
		return "Unknown";
	}

	@Override
	public int getHTTPPort() {
		return -1;
	}

	@Override
	public String getHostName() {
		return null;
	}

	@Override
	public int getSSLPort() {
		return -1;
	}

	@Override
	public String getVersion() {
		return null;
	}
	
	@Override
	public boolean isHTTPEnabled() {
		return true;
	}
	
	@Override
	public boolean isSSLEnabled() {
		return true;
	}

}
