/*
 * Embeds Tomcat in this JVM with jaminit as a load-on-startup servlet whose init parameters point
 * at a manager process, and follows the agent's life cycle. Tomcat's start runs init, the agent
 * answers the manager and registers its MBean, destroy removes the agent thread and the MBean, and
 * ChangeLib brings the agent back. managed starts the manager and waits until it listens before
 * the start step runs. A second test calls the private getBaseDir through reflection with proxy
 * servlet objects.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** jaminit with a real ServletConfig of Tomcat (embedded, in this JVM), the agent MBean, ChangeLib. */
class JaminitIT {

	@TempDir
	Path dir;

	@Test
	void initStartsTheAgentDestroyStopsItChangeLibRunsInitAgain() throws Throwable {
		int port = Processes.freePort();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.toString());
		jaminit servlet = new jaminit();
		// An empty context path and a null doc base give a root context with no web application
		// directory.
		Wrapper w = Tomcat.addServlet(tomcat.addContext("", null), "jaminit", servlet);
		w.addInitParameter("jamconshost", "127.0.0.2");
		w.addInitParameter("jamconsport", String.valueOf(port));
		w.setLoadOnStartup(1);
		try {
			String mgr = managed(port, "first", tomcat::start, "PING");
			assertTrue(mgr.contains("PING-A|"), mgr);

			// the agent MBean as any JMX client sees it
			MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
			ObjectName bean = new ObjectName("EMDomain:Name=JVMDiag");
			assertEquals("127.0.0.2", jmx.getAttribute(bean, "mgrHost"));
			assertEquals(port, jmx.getAttribute(bean, "mgrPort"));
			// The attribute is written and read back to show it can be set over JMX, not only
			// read.
			jmx.setAttribute(bean, new Attribute("agtRetry", 7));
			assertEquals(7, jmx.getAttribute(bean, "agtRetry"));

			servlet.destroy();
			assertAgentThread(false);
			assertFalse(jmx.isRegistered(bean));
			// the agent stopped: ChangeLib runs jaminit.init again with its config
			mgr = managed(port, "second", ChangeLib::changeLib, "PING", "82|showjam|32768|");
			assertTrue(mgr.contains("PING-A|") && mgr.contains("Thread Table<EOR>"), mgr);
			assertAgentThread(true);
		} finally {
			// The check after this block expects the agent thread that ChangeLib restarted to be
			// gone once Tomcat is stopped and destroyed.
			tomcat.stop();
			tomcat.destroy();
		}
		assertAgentThread(false);
	}

	@Test
	void containerWithNoWebInfResourceGivesTheRealPathAsBaseDir() throws Exception {
		File webInf = dir.resolve("WEB-INF").toFile();
		new File(webInf, "libbci").mkdirs();
		new File(webInf, "libbci/jvmd.jar").createNewFile();
		ClassLoader l = getClass().getClassLoader();
		// The context answers getRealPath with the WEB-INF path and returns null for every other
		// method. The config returns that context for any call, so getBaseDir can only learn the
		// directory through getRealPath.
		ServletContext ctx = (ServletContext) Proxy.newProxyInstance(l, new Class<?>[] {ServletContext.class},
				(p, m, a) -> m.getName().equals("getRealPath") ? webInf.getPath() : null);
		ServletConfig cfg = (ServletConfig) Proxy.newProxyInstance(l, new Class<?>[] {ServletConfig.class}, (p, m, a) -> ctx);
		Method baseDir = jaminit.class.getDeclaredMethod("getBaseDir", ServletConfig.class);
		baseDir.setAccessible(true);
		assertEquals(webInf.getPath(), baseDir.invoke(new jaminit(), cfg));
	}

	/** The manager stand-in's output after start ran once it listened and it ended. */
	private String managed(int port, String name, Executable start, String... commands) throws Throwable {
		File d = dir.resolve(name).toFile();
		d.mkdir();
		File out = new File(d, "manager.out");
		Process manager = Processes.manager(d, port, commands);
		assertTrue(Processes.await(out, "manager listening", 30));
		start.execute();
		return Processes.finish(manager, out, 60);
	}

	private static void assertAgentThread(boolean running) throws InterruptedException {
		// Polls every 100 ms for up to about 10 s until the agent thread's presence matches the
		// expected state, then asserts it.
		for (int i = 0; i < 100 && running != agentThread(); i++) {
			Thread.sleep(100);
		}
		assertEquals(running, agentThread());
	}

	private static boolean agentThread() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("JVMD Agent Communication"));
	}
}
