/*
 * Writes a server.xml with the given connectors under a temporary catalina.home and has
 * TomcatServerImpl read it through getServerData. The test checks that an SSL-enabled connector
 * fills SSLListenPort and SSLListenPortEnabled and leaves ListenPort unset.
 */
package zenteto.appserver.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatServerImplTest {

	@TempDir
	Path catalinaHome;

	private Map<String, String> serverData(String connectors) throws Exception {
		Files.createDirectories(catalinaHome.resolve("conf"));
		// The file declares a DOCTYPE with an external DTD on a loopback address, so the reader is
		// exercised on a server.xml that declares one.
		Files.write(catalinaHome.resolve("conf/server.xml"), ("<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE Server SYSTEM \"http://127.0.0.2:9/none.dtd\">\n"
				+ "<Server port=\"8005\"><Service name=\"Catalina\">" + connectors
				+ "<Engine name=\"Catalina\" defaultHost=\"localhost\"/></Service></Server>").getBytes("UTF-8"));
		// catalina.home is a JVM-wide property, so its previous value, or its absence, is restored
		// after the read.
		String old = System.getProperty("catalina.home");
		System.setProperty("catalina.home", catalinaHome.toString());
		try {
			return new TomcatServerImpl().getServerData();
		} finally {
			if (old == null) {
				System.clearProperty("catalina.home");
			} else {
				System.setProperty("catalina.home", old);
			}
		}
	}

	@Test
	void aConnectorWithSslEnabledGivesTheSslPort() throws Exception {
		Map<String, String> data = serverData("<Connector port=\"8443\" protocol=\"HTTP/1.1\" SSLEnabled=\"true\"/>");
		assertEquals("8443", data.get("SSLListenPort"));
		assertEquals("true", data.get("SSLListenPortEnabled"));
		assertNull(data.get("ListenPort"));
	}
}
