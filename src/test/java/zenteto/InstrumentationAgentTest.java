/*
 * Loads the native library and the instrumentation agent jar into this JVM, then drives one shared
 * DataCollector with command strings and inspects the replies. The setup must keep its order:
 * arguments and JVM/OS properties, then the native library, then the jar copied before the loader
 * is pointed at its base dir and loads it, and only then the data providers, MBean server and
 * collector. Both tests share the collector, so each sends enablebci|Y itself rather than relying
 * on the other's state.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.dms.context.ExecutionContext;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The instrumentation agent (stubs/jvmd/target/jvmd.jar) loaded through the native stand-in, then driven by the manager's commands. */
class InstrumentationAgentTest {

	@TempDir
	static Path baseDir;
	static DataCollector collector;

	@BeforeAll
	static void loadTheInstrumentationAgent() throws Exception {
		Args.setPaasMode("");
		Args.setSecureCommn("");
		Args.setOptLevel("0");
		JVMAttr.setProps();
		OSAttr.setProps();
		System.loadLibrary("zenteto");
		Files.createDirectories(baseDir.resolve("libbci"));
		// The jar goes into libbci under the base dir that the next line hands to the loader.
		Files.copy(new File("stubs/jvmd/target/jvmd.jar").toPath(), baseDir.resolve("libbci/jvmd.jar"));
		JvmdInstrumentationAgentLoader.setBaseDir(baseDir.toString());
		new JvmdInstrumentationAgentLoader().load(true);
		ExtDataProviders.checkDataProviders();
		new JVMDAgentMBeanServer();
		collector = new DataCollector();
	}

	@AfterAll
	static void unload() {
		// Teardown runs roughly in reverse of the setup: instrumentation off first, then DMS and
		// the providers, then the collector and the MBean server.
		collector.processCommand("enablebci|N\n");
		ExtDataProviders.turnOffDms();
		ExtDataProviders.destroyExtDataProviders();
		DataCollector.destroy();
		JVMDAgentMBeanServer.destoryJVMDAgentMBeanServer();
	}

	@Test
	void enablebciNStopsTheInstrumentation() {
		collector.processCommand("enablebci|Y\n");
		assertEquals("Stopping Instrumentation" + Globals.JAM_EOC, collector.processCommand("enablebci|N\n"));
		assertTrue(collector.processCommand("showjvmddiagnosticsmbean\n").contains("Instrumenting=false" + Globals.JAM_EOR));
	}

	@Test
	void aRequestFillsItsThreadRowThenTheDmsAndBciTables() throws Exception {
		collector.processCommand("enablebci|Y\n");
		JvmdInstrumentationAgent agent = ExtDataProviders.getJvmdInstrumentationAgent();
		ExecutionContext context = new ExecutionContext("ecid7", "0:1");
		// inside lets the poll run only once the thread is within the context, and done holds the
		// thread there until the poll has been taken.
		CountDownLatch inside = new CountDownLatch(1), done = new CountDownLatch(1);
		long[] osTid = new long[1];
		Thread request = new Thread(() -> {
			osTid[0] = Agent.getCurrentThreadOsId();
			agent.notifyDmsExecutionContextStarted(context);
			inside.countDown();
			try {
				done.await();
				// The 20 ms pause before the context ends makes the recorded duration at least
				// 20,000,000 ns, which the DMS table check relies on.
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			agent.notifyDmsExecutionContextEnded(context);
		}, "bci-request");
		request.start();
		assertTrue(inside.await(10, TimeUnit.SECONDS));
		String poll = collector.processCommand("82|showjam|32768|\n");
		done.countDown();
		request.join(10000);

		// The thread's row runs from its name to the next end-of-row marker. Split on
		// end-of-column, index 1 is the ECID, 3 the RID and 21 the OS thread id captured inside
		// the thread.
		String row = poll.substring(poll.indexOf("bci-request" + Globals.JAM_EOC));
		String[] columns = row.substring(0, row.indexOf(Globals.JAM_EOR)).split(String.valueOf(Globals.JAM_EOC));
		assertEquals("ecid7", columns[1]);
		assertEquals("0:1", columns[3]);
		assertTrue(columns[17].matches("\\d+") && columns[18].matches("\\d+"), row); // rchar, wchar
		assertEquals(String.valueOf(osTid[0]), columns[21]);

		// The second poll, taken after the context ended, lists the request in the DMS and BCI
		// tables. A third poll no longer mentions it, so a completed request is reported once.
		String reply = collector.processCommand("82|showjam|32768|\n");
		String dms = reply.substring(reply.indexOf("DMS Table"), reply.indexOf("BCI Table"));
		String[] request1 = dms.split(String.valueOf(Globals.JAM_EOR))[1].split(String.valueOf(Globals.JAM_EOC));
		assertEquals("ecid7", request1[0]);
		long duration = Long.parseLong(request1[4]);
		assertTrue(duration >= 20000000L, dms);
		String[] bci = reply.substring(reply.indexOf("BCI Table")).split(String.valueOf(Globals.JAM_EOR))[1]
				.split(String.valueOf(Globals.JAM_EOC));
		assertEquals("ecid7", bci[0]);
		assertTrue(!collector.processCommand("82|showjam|32768|\n").contains("ecid7"));
	}
}
