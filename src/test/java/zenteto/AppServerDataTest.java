/*
 * Checks how each application server implementation builds its server data from what it reads:
 * listen address, plain and SSL ports, and their enabled flags. JBoss and GlassFish read JMX
 * attributes, registered here through a proxy-backed DynamicMBean. WebLogic reads a WeblogicServer
 * started in-process. WebSphere and OC4J read configuration files under a temporary directory.
 * Those two run in a child JVM on this class's main, because WebSphere's config location comes
 * from the JVM command and OC4J's from ORACLE_HOME. Maps are compared as sorted TreeMap strings so
 * that key order is fixed.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.weblogic.WeblogicServer;
import zenteto.appserver.glassfish.GlassfishServerImpl;
import zenteto.appserver.jboss.JbossServerImpl;
import zenteto.appserver.Server;
import zenteto.appserver.ServerFactory;
import zenteto.appserver.weblogic.WeblogicServerImpl;

/** Each app server's getServerData on the inputs it reads, and the jvmID and host the agent takes from it. */
class AppServerDataTest {

	@TempDir
	Path dir;

	/**
	 * Collects every name registered by mbean during a test, so each can be unregistered
	 * afterwards. The JBoss results change once an extra MBean exists, so a leftover would alter
	 * later tests.
	 */
	private final List<ObjectName> registered = new ArrayList<ObjectName>();

	@AfterEach
	void unregister() throws Exception {
		for (ObjectName name : registered) {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
		}
	}

	/** Registers an MBean with the given attribute name/value pairs in the platform MBean server. */
	private void mbean(String name, Object... attributes) throws Exception {
		Map<Object, Object> values = new HashMap<Object, Object>();
		// Pairs are read two at a time, so attributes must have even length; an odd count fails on
		// the last name.
		for (int i = 0; i < attributes.length; i += 2) {
			values.put(attributes[i], attributes[i + 1]);
		}
		Object bean = Proxy.newProxyInstance(DynamicMBean.class.getClassLoader(), new Class<?>[] { DynamicMBean.class },
				(proxy, method, args) -> {
					// Registration asks for MBeanInfo, so an empty one is returned; the values
					// stay readable through getAttribute.
					if (method.getName().equals("getMBeanInfo")) {
						return new MBeanInfo(DynamicMBean.class.getName(), "", null, null, null, null);
					}
					if (!method.getName().equals("getAttribute")) {
						return method.invoke(values, args);
					}
					// A missing attribute throws AttributeNotFoundException, as JMX requires,
					// rather than returning null.
					if (!values.containsKey(args[0])) {
						throw new AttributeNotFoundException(String.valueOf(args[0]));
					}
					return values.get(args[0]);
				});
		// The name that registerMBean returns is kept for cleanup after the test.
		registered.add(ManagementFactory.getPlatformMBeanServer().registerMBean(bean, new ObjectName(name)).getObjectName());
	}

	private static String jvmIdIn(WeblogicServer wls) throws Exception {
		// Starts the server and the JNDI view, lets AgentAttr.setJvmID compute the id, then tears
		// both down in reverse order even if setJvmID throws.
		wls.start();
		WeblogicJndi.on();
		try {
			AgentAttr.setJvmID();
			return AgentAttr.jvmID;
		} finally {
			WeblogicJndi.off();
			wls.stop();
		}
	}

	@Test
	void inWeblogicTheJvmIdIsTheServerRuntimePortAndTheHostItsListenAddress() throws Exception {
		// setJvmID also sets the app server name and OSAttr's host name and IP. These statics are
		// saved here and restored in finally for later tests.
		String argsJvmID = Args.jvmID;
		String jvmID = AgentAttr.jvmID;
		String hostName = OSAttr.hostName;
		String hostIP = OSAttr.hostIP;
		// Clearing the jvmID in Args lets the id come from the running server instead.
		Args.setJvmID(null);
		try {
			assertEquals("7001:plain", jvmIdIn(new WeblogicServer("AdminServer", "wls1.example/10.1.2.3", 7001, true, 7002, false)));
			assertEquals("Weblogic", AgentAttr.appServerName);
			assertEquals("wls1.example", OSAttr.hostName);
			assertEquals("10.1.2.3", OSAttr.hostIP);
			// Only the last flag differs between the two servers. With it off, the id is the plain
			// port 7001 with :plain; with it on, the id is 7002 with :ssl.
			assertEquals("7002:ssl", jvmIdIn(new WeblogicServer("AdminServer", "wls1.example/10.1.2.3", 7001, true, 7002, true)));
		} finally {
			Args.jvmID = argsJvmID;
			AgentAttr.jvmID = jvmID;
			OSAttr.hostName = hostName;
			OSAttr.hostIP = hostIP;
		}
	}

	@Test
	void weblogicWithNoServerRuntimeHasNeitherPortEnabled() {
		// A fresh WeblogicServerImpl with no running server reports both ports disabled instead of
		// failing.
		assertFalse(new WeblogicServerImpl().isHTTPEnabled());
		assertFalse(new WeblogicServerImpl().isSSLEnabled());
	}

	@Test
	void jbossTakesTheRmiRegistryPortElseTheNamingPort() throws Exception {
		mbean("jboss.system:type=ServerInfo", "HostName", "jb1", "HostAddress", "10.0.0.5");
		mbean("jboss:service=Naming", "Port", 1099);
		// With only the naming port present, the port gets the _jndi_jboss suffix, and the address
		// joins HostName and HostAddress as host/IP.
		assertEquals("{ListenAddress=jb1/10.0.0.5, ListenPort=1099_jndi_jboss, ListenPortEnabled=true}", data(new JbossServerImpl()));
		// Once the RMI registry port exists, it wins over the naming port, and the suffix drops
		// the jndi part.
		mbean("jboss.remoting:service=JMXConnectorServer,protocol=rmi", "RegistryPort", "1090");
		assertEquals("{ListenAddress=jb1/10.0.0.5, ListenPort=1090_jboss, ListenPortEnabled=true}", data(new JbossServerImpl()));
	}

	@Test
	void jbossAsTakesTheHttpSocketBindingElseTheWebServicePort() throws Exception {
		mbean("jboss.as:core-service=server-environment", "hostName", "jb7");
		mbean("jboss.ws:service=ServerConfig", "WebServicePort", 8080);
		assertEquals("{ListenAddress=jb7/0.0.0.0, ListenPort=8080_jboss, ListenPortEnabled=true}", data(new JbossServerImpl()));
		// The group MBean carries no attributes; the http socket binding registered under it
		// supplies the bound address and port below.
		mbean("jboss.as.expr:socket-binding-group=standard-sockets");
		mbean("jboss.as.expr:socket-binding-group=standard-sockets,socket-binding=http", "boundAddress", "10.0.0.7",
				"boundPort", "8180");
		assertEquals("{ListenAddress=jb7/10.0.0.7, ListenPort=8180_jboss, ListenPortEnabled=true}", data(new JbossServerImpl()));
	}

	@Test
	void glassfishTakesThePlainAndTheSecureConnectorAndTheHostAlias() throws Exception {
		mbean("glassfish-web:type=Connector,port=8080", "secure", false, "port", 8080);
		mbean("glassfish-web:type=Connector,port=8181", "secure", true, "port", 8181);
		mbean("glassfish-web:type=Host,host=server", "aliases", new String[] { "gf1" });
		// The non-secure connector gives ListenPort and the secure one gives SSLListenPort. The
		// alias gf1 becomes the address, with nothing after the slash.
		assertEquals("{ListenAddress=gf1/, ListenPort=8080_gls, ListenPortEnabled=true, SSLListenPort=8181_gls, "
				+ "SSLListenPortEnabled=true}", data(new GlassfishServerImpl()));
	}

	@Test
	void websphereReadsServerindexAndTheTransportsOfServerXmlForAPortItLacks() throws Exception {
		// The directory layout matches the cell, node and server named in the was property:
		// cells/c1/nodes/n1/servers/srv1.
		Path node = Files.createDirectories(dir.resolve("cells/c1/nodes/n1/servers/srv1"));
		Files.write(node.resolve("server.xml"), ("<server>\n<transports xmi:type=\"T\" sslEnabled=\"true\">\n"
				+ "  <address host=\"\" port=\"9443\"/>\n</transports>\n<transports xmi:type=\"T\" sslEnabled=\"false\">\n"
				+ "  <address host=\"\" port=\"9080\"/>\n</transports>\n</server>\n").getBytes("UTF-8"));
		// Without serverindex.xml, both ports come from the transports in server.xml, chosen by
		// sslEnabled, and no ListenAddress is reported.
		String out = serverData("websphere");
		assertTrue(out.contains("websphere {ListenPort=9080_was, ListenPortEnabled=true, SSLListenPort=9443_was, "
				+ "SSLListenPortEnabled=true}"), out);
		// serverindex.xml adds the host name was1 and the WC_defaulthost port 9081, which replaces
		// 9080 from server.xml. With no secure endpoint listed, the SSL port 9443 still comes from
		// server.xml.
		Path serverindex = dir.resolve("cells/c1/nodes/n1/serverindex.xml");
		String entries = "<serverindex hostName=\"was1\"><serverEntries serverName=\"srv1\">"
				+ "<specialEndpoints endPointName=\"WC_defaulthost\"><endPoint host=\"*\" port=\"9081\"/></specialEndpoints>";
		Files.write(serverindex, (entries + "</serverEntries></serverindex>").getBytes("UTF-8"));
		out = serverData("websphere");
		assertTrue(out.contains("websphere {ListenAddress=was1, ListenPort=9081_was, ListenPortEnabled=true, "
				+ "SSLListenPort=9443_was, SSLListenPortEnabled=true}"), out);
		// Adding a WC_defaulthost_secure endpoint makes 9444 replace the SSL port from server.xml
		// as well.
		Files.write(serverindex, (entries
				+ "<specialEndpoints endPointName=\"WC_defaulthost_secure\"><endPoint host=\"*\" port=\"9444\"/></specialEndpoints>"
				+ "</serverEntries></serverindex>").getBytes("UTF-8"));
		out = serverData("websphere");
		assertTrue(out.contains("websphere {ListenAddress=was1, ListenPort=9081_was, ListenPortEnabled=true, "
				+ "SSLListenPort=9444_was, SSLListenPortEnabled=true}"), out);
	}

	@Test
	void oc4jReadsTheTwoWebSitesOfServerXml() throws Exception {
		Path config = Files.createDirectories(dir.resolve("j2ee/home/config"));
		// server.xml points at two web-site files. The one marked secure supplies the SSL port and
		// the other the plain port, and OC4J adds no suffix to either.
		Files.write(config.resolve("server.xml"), ("<application-server><web-site path=\"./default-web-site.xml\"/>"
				+ "<web-site path=\"./secure-web-site.xml\"/></application-server>").getBytes("UTF-8"));
		Files.write(config.resolve("default-web-site.xml"), "<web-site port=\"8888\"/>".getBytes("UTF-8"));
		Files.write(config.resolve("secure-web-site.xml"), "<web-site port=\"4443\" secure=\"true\"/>".getBytes("UTF-8"));
		String out = serverData("oc4j");
		assertTrue(out.contains("oc4j {ListenPort=8888, ListenPortEnabled=true, SSLListenPort=4443, "
				+ "SSLListenPortEnabled=true}"), out);
	}

	private static String data(Server server) {
		// Copying into a TreeMap sorts the keys, so the string form is the same on every run.
		return String.valueOf(new TreeMap<String, String>(server.getServerData()));
	}

	/** getServerData of the named servers in a JVM whose WebSphere config root and ORACLE_HOME are dir. */
	private String serverData(String... servers) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(Processes.JAVA);
		cmd.addAll(Processes.JDK_FLAGS);
		// main reads this value back as the WebSphere command: server class, config root, cell,
		// node and server.
		cmd.add("-Dwas=com.ibm.ws.runtime.WsServer " + dir + " c1 n1 srv1");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// The child JVM runs this class's main with the server names as its arguments.
		cmd.add(AppServerDataTest.class.getName());
		cmd.addAll(Arrays.asList(servers));
		File out = dir.resolve("out.txt").toFile();
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
		// Setting ORACLE_HOME to dir makes OC4J look for its config under dir/j2ee/home/config.
		pb.environment().put("ORACLE_HOME", dir.toString());
		return Processes.finish(pb.start(), out, 60);
	}

	/**
	 * Prints getServerData of each named server. WebSphere's launcher gives its JVM the command
	 * (ending in config root, cell, node and server) as -Dsun.java.command=..., which HotSpot keeps
	 * out of the input arguments; the property "was" puts such an argument where the code reads it.
	 */
	public static void main(String[] servers) throws Exception {
		// Reaches through reflection into the runtime MXBean's private jvm object. It replaces
		// that object's vmArgs list with a single -Dsun.java.command argument built from the was
		// property.
		Object runtime = ManagementFactory.getRuntimeMXBean();
		Field jvm = runtime.getClass().getDeclaredField("jvm");
		jvm.setAccessible(true);
		Field vmArgs = jvm.get(runtime).getClass().getDeclaredField("vmArgs");
		vmArgs.setAccessible(true);
		vmArgs.set(jvm.get(runtime), Collections.singletonList("-Dsun.java.command=" + System.getProperty("was")));
		for (String server : servers) {
			Map<String, String> data = ServerFactory.getInstance(server).getServerData();
			// A null map prints as null, so each named server still produces one line of output.
			System.out.println(server + " " + (data == null ? null : new TreeMap<String, String>(data)));
		}
	}
}
