/*
 * Reads OC4J's server.xml under the ORACLE_HOME directory and follows the path attribute of each
 * web-site element to that site's own file. From the root web-site element of that file it reads
 * the port and secure attributes into a map as ListenPort or SSLListenPort, each with a matching
 * Enabled flag. The other accessors return fixed values and read nothing.
 */
package zenteto.appserver.oc4j;

import zenteto.AgentLogger;
import zenteto.XMLHelper;
import zenteto.appserver.Server;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * JVMDAgent server implementation for OC4J.
 * 
 */

public class Oc4jServerImpl implements Server {
	private static AgentLogger log = AgentLogger.getInstance(Oc4jServerImpl.class);
	
	@Override
	public Map<String, String> getServerData() {
		log.fine("fetching information for the OC4J");
		// Stays null unless server.xml lists at least one web-site, so a caller gets null both
		// when there are no sites and when an early step fails.
		Map<String, String> attributesMap = null;
		try {
			Map<String, String> env = System.getenv();
			String oracleHome = env.get("ORACLE_HOME");
			// With ORACLE_HOME unset, get returns null and the path becomes
			// "null/j2ee/home/config/server.xml", relative to the working directory.
			String serverConfigFilePath = oracleHome + "/j2ee/home/config/server.xml";
			FileInputStream fileInputStream = new FileInputStream(serverConfigFilePath);
			InputSource inputXML = new InputSource(fileInputStream);

			String webSiteXpath = "/application-server/web-site";
			String webSiteRootXpath = "/web-site";

			NodeList webSiteNodes = XMLHelper.getNodeListForXPath(inputXML, webSiteXpath);
			int webSiteNodesLength = webSiteNodes.getLength();
			for (int index = 0; index < webSiteNodesLength; index++) {
				if (attributesMap == null) {
					attributesMap = new HashMap<String, String>();
				}
				// The path is resolved against the config directory. A web-site element with no
				// path attribute throws here, which ends the loop through the catch below.
				String webSitePath = webSiteNodes.item(index).getAttributes().getNamedItem("path").getNodeValue();
				String webSiteFilePath = oracleHome + "/j2ee/home/config/" + webSitePath;
				InputSource webSiteInputXML = new InputSource(new FileInputStream(webSiteFilePath));
				Node webSiteNode = XMLHelper.getNodeForXPath(webSiteInputXML, webSiteRootXpath);
				if (webSiteNode != null) {
					NamedNodeMap namedNodeMap = webSiteNode.getAttributes();
					Node portNode = namedNodeMap.getNamedItem("port");
					Node secureNode = namedNodeMap.getNamedItem("secure");
					if (portNode != null) {
						String port = portNode.getNodeValue();
						// Only a secure value of "true", in any case, selects the SSL keys; a
						// missing or other value counts as plain HTTP. When several sites are of
						// the same kind, the last one read wins.
						if (secureNode != null) {
							String isSecure = secureNode.getNodeValue();
							if (isSecure != null && isSecure.equalsIgnoreCase("true")) {
								attributesMap.put("SSLListenPort", port);
								attributesMap.put("SSLListenPortEnabled", "true");
							}else{
								attributesMap.put("ListenPort", port);
								attributesMap.put("ListenPortEnabled", "true");
							}
						} else {
							attributesMap.put("ListenPort", port);
							attributesMap.put("ListenPortEnabled", "true");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged, and whatever map exists so far, possibly null, is returned.
			log.severe(e.getMessage());
			log.severe(" Unable to fetch the port iformatio for the OC4J" );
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
