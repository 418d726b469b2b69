/*
 * Runs the war in a real Tomcat. It builds a temporary CATALINA_BASE with a generated server.xml
 * and a copy of the war whose web.xml is rewritten, then starts a manager process from Processes
 * on a free port before Tomcat. It checks the manager's output for the detected server and the
 * AgentServlet page for the configured, HTML-escaped attributes. It then sends SHUTDOWN to the
 * shutdown port and checks the log for the agent's destroy messages.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The war in the Tomcat 9 the build unpacks into target/, started with catalina.sh as the README does. */
class TomcatIT {

	static final File HOME = new File("target/apache-tomcat-9.0.98");

	@TempDir
	Path base;

	@Test
	void deployedWarStartsTheAgentServesItsAttributesAndStopsWithTomcat() throws Exception {
		// The ports are picked at run time instead of Tomcat's defaults: mgrPort goes into
		// web.xml, http into the Connector, and shutdown into the Server element.
		int mgrPort = Processes.freePort(), http = Processes.freePort(), shutdown = Processes.freePort();
		// this run's CATALINA_BASE: free loopback ports, the war's web.xml pointed at the manager stand-in
		Files.createDirectories(base.resolve("conf"));
		Files.createDirectories(base.resolve("webapps"));
		Files.createDirectories(base.resolve("temp"));
		Files.write(base.resolve("conf/server.xml"), ("<Server port='" + shutdown + "' shutdown='SHUTDOWN'>"
				+ "<Service name='Catalina'><Connector address='127.0.0.1' port='" + http + "' protocol='HTTP/1.1'/>"
				+ "<Engine name='Catalina' defaultHost='localhost'><Host name='localhost' appBase='webapps'/></Engine>"
				+ "</Service></Server>").getBytes(StandardCharsets.UTF_8));
		Path war = Files.copy(Paths.get("target/zenteto.war"), base.resolve("webapps/zenteto.war"));
		// A zip file system over the war copy lets web.xml be rewritten in place. Closing it at
		// the end of the try writes the change back into the war before Tomcat starts. The null
		// ClassLoader cast selects the Path overload of newFileSystem.
		try (FileSystem fs = FileSystems.newFileSystem(war, (ClassLoader) null)) {
			Path webXml = fs.getPath("WEB-INF/web.xml");
			// The manager port 3800 in web.xml becomes mgrPort. The owner parameter gains the
			// prefix <b>&'x' (XML-escaped here), so the page check below can show that the servlet
			// escapes markup and quotes.
			Files.write(webXml, new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8)
					.replace(">3800<", ">" + mgrPort + "<")
					.replace("jamOwner</param-name><param-value>", "jamOwner</param-name><param-value>&lt;b&gt;&amp;'x'")
					.getBytes(StandardCharsets.UTF_8));
		}
		// The manager is started before Tomcat, so it is already listening when the webapp starts
		// the agent and connects.
		Process manager = Processes.manager(base.toFile(), mgrPort, "PING");
		File out = base.resolve("catalina.out").toFile();
		ProcessBuilder pb = new ProcessBuilder(new File(HOME, "bin/catalina.sh").getPath(), "run")
				.redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("CATALINA_BASE", base.toString());
		// The JDK flags and the native library directory reach Tomcat's JVM through CATALINA_OPTS,
		// which catalina.sh adds to the java command.
		pb.environment().put("CATALINA_OPTS", String.join(" ", Processes.JDK_FLAGS) + " -Djava.library.path=" + Processes.NATIVE_DIR);
		Process tomcat = pb.start();
		try {
			// The manager's output is checked for the server type Tomcat and for a jvmID taken
			// from catalina.home rather than from this run's base.
			String mgr = Processes.finish(manager, base.resolve("manager.out").toFile(), 60);
			// Tomcat detected; the jvmID is the HTTP/1.1 connector port of catalina.home's conf/server.xml
			assertTrue(mgr.contains("|8080:plain|") && mgr.contains("|Tomcat|"), mgr);
			assertTrue(mgr.contains("PING-A|"), mgr);

			assertTrue(Processes.await(out, "Server startup in", 60));
			String page;
			try (InputStream in = new URL("http://127.0.0.1:" + http + "/zenteto/AgentServlet").openStream()) {
				// The \A delimiter makes Scanner return the whole response as one token.
				page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
			assertTrue(page.contains("<strong>mgrHost:</strong> 127.0.0.2</br>"), page);
			assertTrue(page.contains("<strong>mgrPort:</strong> " + mgrPort + "</br>"), page);
			// The apostrophes must come out as &#39; and the markup as entities, or the owner
			// value would be injected into the page.
			assertTrue(page.contains("<strong>owner:</strong> &lt;b&gt;&amp;&#39;x&#39;</br>"), page);

			// Writing the shutdown word to this port is Tomcat's stop command. The stop undeploys
			// the webapp, which is what logs the agent's destroy messages checked below.
			try (Socket s = new Socket("127.0.0.1", shutdown)) {
				s.getOutputStream().write("SHUTDOWN".getBytes(StandardCharsets.US_ASCII));
			}
			String log = Processes.finish(tomcat, out, 60);
			assertTrue(log.contains("destroy invoked - JVMD will be unloaded") && log.contains("Destroy Agent called. Exiting"), log);
		} finally {
			// Runs even when an assertion fails, so a failed test does not leave Tomcat running.
			tomcat.destroy();
		}
	}
}
