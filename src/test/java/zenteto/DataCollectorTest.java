/*
 * Sets up Args, JVM and OS properties, the native library and the JVMD MBean server once for the
 * whole class, then drives DataCollector.processCommand with manager command strings. It checks
 * the diagnostics MBean table and a showmem reply that forces collections. Inside a started
 * WebLogic server, it also checks the JDBC and JMS MBean tables that a showjam poll carries.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.weblogic.WeblogicServer;

/** The manager's commands through DataCollector, with the native stand-in loaded as the agent loads it. */
class DataCollectorTest {

	/**
	 * Shared by all tests and built in agentUp only after its dependencies exist.
	 */
	static DataCollector collector;

	@BeforeAll
	static void agentUp() throws Exception {
		Args.setPaasMode("");
		Args.setSecureCommn("");
		Args.setOptLevel("0");
		Args.setPool("pool1");
		Args.setJvmID("jvm9");
		JVMAttr.setProps();
		OSAttr.setProps();
		System.loadLibrary("zenteto");
		new JVMDAgentMBeanServer();
		collector = new DataCollector();
	}

	@AfterAll
	static void agentDown() {
		DataCollector.destroy();
		JVMDAgentMBeanServer.destoryJVMDAgentMBeanServer();
	}

	@Test
	void diagnosticsTableHoldsEveryAttributeWithoutAnInstrumentationAgent() {
		String reply = collector.processCommand("showjvmddiagnosticsmbean\n");
		assertTrue(reply.startsWith("JVMD Diagnostics MBean Data" + Globals.JAM_EOR), reply);
		assertTrue(reply.contains("ThrottlingCount=0" + Globals.JAM_EOR), reply);
		assertTrue(reply.contains("pool=pool1" + Globals.JAM_EOR), reply);
		assertTrue(reply.contains("jvmID=jvm9" + Globals.JAM_EOR), reply);
		assertTrue(reply.contains("mgrPort=" + Args.mgrPort + Globals.JAM_EOR), reply);
	}

	@Test
	void showmemWithTheGcOptionForcesTheGivenNumberOfCollections() {
		long before = collections();
		// The 3 after the 1 is the number of collections to force, which the check below confirms.
		String reply = collector.processCommand("1|showmem|a|b|c|1|3|d|e||");
		assertTrue(reply.contains("GC Count Duration" + Globals.JAM_EOR), reply);
		// The check is at least three, because collections the JVM runs on its own also raise the
		// count.
		assertTrue(collections() >= before + 3);
	}

	@Test
	void thisReleaseHasGcEventNotification() {
		assertTrue(JVMAttr.isGCEventSupported, JVMAttr.ver);
	}

	@Test
	void inWeblogicPollsCarryTheJdbcAndJmsTablesOfItsMBeansOncePerTick() throws Exception {
		WeblogicServer wls = new WeblogicServer("AdminServer", "wls1/10.0.0.1", 7001, true, 0, false);
		WeblogicServer.DataSource pool = wls.addDataSource("AppDS", 2);
		WeblogicServer.Destination queue = wls.addDestination("JMSServer-0", "OrderQueue", "Queue");
		wls.start();
		WeblogicJndi.on();
		try {
			assertEquals("AdminServer", AgentAttr.getServerName());
			pool.reserve();
			pool.reserve();
			pool.release();
			queue.send(new byte[10]);
			queue.send(new byte[5]);
			queue.receive();
			new DataCollector(); // its timer tasks start with a tick
			// The pause gives the first tick time to gather the MBean tables before the poll asks
			// for them.
			Thread.sleep(500);
			String reply = collector.processCommand("82|showjam|32768|\n");
			String c = String.valueOf(Globals.JAM_EOC);
			// The trailing 1 and 2 come from the two reserves and one release on AppDS above. In
			// the JMS row, 15 is the 10 + 5 bytes sent.
			assertTrue(reply.contains(Globals.JAM_EOT + "MBEAN JDBC" + Globals.JAM_EOR + "AppDS" + c + "0" + c + "0" + c + "0"
					+ c + "1" + c + "2" + Globals.JAM_EOT), reply);
			assertTrue(reply.contains(Globals.JAM_EOT + "MBEAN JMS" + Globals.JAM_EOR + "JMSServer-0!OrderQueue" + c + "1" + c
					+ "2" + c + "15" + c + "Queue" + c + "com.bea:ServerRuntime=AdminServer,Name=JMSServer-0,Type=JMSServerRuntime"
					+ Globals.JAM_EOT), reply);
			// A second poll in the same tick carries no MBEAN tables, since each tick's tables are
			// sent only once.
			assertFalse(collector.processCommand("82|showjam|32768|\n").contains("MBEAN"));
		} finally {
			WeblogicJndi.off();
			wls.stop();
		}
	}

	/**
	 * Sums the counts over every collector, because which collectors exist depends on the JVM's GC
	 * choice.
	 */
	private static long collections() {
		long count = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			count += gc.getCollectionCount();
		}
		return count;
	}
}
