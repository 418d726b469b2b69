/*
 * Reads Tomcat's conf/server.xml under the catalina.home system property. It sorts the port of
 * each HTTP/1.1 Connector into the plain or SSL keys of a map, each with a matching Enabled flag.
 * The other accessors return fixed values and read nothing.
 */
package zenteto.appserver.tomcat;

import zenteto.AgentLogger;
import zenteto.XMLHelper;
import zenteto.appserver.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TomcatServerImpl implements Server {
	private static AgentLogger log = AgentLogger.getInstance(TomcatServerImpl.class);
	@SuppressWarnings("unused")
	@Override
	public Map<String, String> getServerData() {
		Map<String, String> attributesMap = null;
		// If catalina.home is not set, the path becomes "null/conf/server.xml", relative to the
		// working directory.
		String catalinaHome = System.getProperty("catalina.home");
		File serverConfigFile = new File(catalinaHome + "/conf/server.xml");
		try {
			// The map is created before the file is opened, so an IOException on opening returns
			// an empty map rather than null.
			attributesMap = new HashMap<String, String>();
			InputSource xmlSource = new InputSource(new FileInputStream(serverConfigFile));
			// Matches only connectors whose protocol attribute is exactly "HTTP/1.1"; connectors
			// with another protocol or with none are skipped.
			NodeList connectorNodes = XMLHelper.getNodeListForXPath(xmlSource, "/Server/Service/Connector" + "[@protocol=\"HTTP/1.1\"]");
			int connectorNodesLength = connectorNodes.getLength();
			for (int i = 0; i < connectorNodesLength; i++) {
				NamedNodeMap namedNodeMap = connectorNodes.item(i).getAttributes();
				Node portNode = namedNodeMap.getNamedItem("port");
				Node sslEnabledNode = namedNodeMap.getNamedItem("SSLEnabled");
				// A connector without a port attribute adds nothing.
				if (portNode != null) {
					String port = portNode.getNodeValue();
					// The connector counts as SSL when SSLEnabled is "true" (any case), as Tomcat
					// reads it. A later connector of the same kind overwrites the earlier port.
					if (sslEnabledNode != null && "true".equalsIgnoreCase(sslEnabledNode.getNodeValue())) {
						attributesMap.put("SSLListenPortEnabled", "true");
						attributesMap.put("SSLListenPort", port);
					} else {
						attributesMap.put("ListenPortEnabled", "true");
						attributesMap.put("ListenPort", port);
					}
				}
			}
		} catch (IOException e) {
			// Only IOException is caught here; anything else thrown goes on to the caller.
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
