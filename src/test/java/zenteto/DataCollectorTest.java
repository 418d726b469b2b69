package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The manager's commands through DataCollector, with the native stand-in loaded as the agent loads it. */
class DataCollectorTest {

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
	void handshakeReplies() {
		assertEquals("PING-A", collector.processCommand("PING\n"));
		assertEquals("HANDSHAKE-COMPLETE", collector.processCommand("HELLO-ACCEPTED\n"));
		assertEquals("AGENT-READY-FOR-CMD", collector.processCommand("DATA-ACK\n"));
	}

	@Test
	void invalidCommandGivesNoReplySoTheAgentReconnects() {
		assertEquals("", collector.processCommand("nonsense\n"));
	}

	@Test
	void bit128AddsTheSystemTablesBeforeTheThreadTable() {
		String reply = collector.processCommand("130|showjam|\n");
		assertTrue(reply.startsWith("System Data" + Globals.JAM_EOR), reply);
		assertTrue(reply.contains(Globals.JAM_EOT + "Java System Data" + Globals.JAM_EOR), reply);
		assertTrue(reply.contains("OS Data" + Globals.JAM_EOR), reply);
		assertTrue(reply.contains("Thread Table"), reply);
		assertTrue(!collector.processCommand("2|showjam|\n").contains("System Data"));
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
		String reply = collector.processCommand("1|showmem|a|b|c|1|3|d|e||");
		assertTrue(reply.contains("GC Count Duration" + Globals.JAM_EOR), reply);
		assertTrue(collections() >= before + 3);
	}

	private static long collections() {
		long count = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			count += gc.getCollectionCount();
		}
		return count;
	}
}
