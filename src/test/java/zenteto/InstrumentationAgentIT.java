/*
 * Runs the packed agent through jamrun in a child JVM with dynamic loading of the instrumentation
 * agent. The manager jar sends its enable command, a poll and a diagnostics query, and then both
 * outputs are checked. The agent process stays up under -Dstay, so it is destroyed only after the
 * manager has finished, and its output is read last.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** jamrun with the instrumentation agent loaded from the war, switched on by the manager stand-in. */
class InstrumentationAgentIT {

	@TempDir
	Path dir;

	@Test
	void dynamicLoadGivesTheBciFlagAndTheManagerSwitchesItOn() throws Exception {
		int port = Processes.freePort();
		Process manager = Processes.manager(dir.toFile(), port, "enablebci|Y", "82|showjam|32768|",
				"showjvmddiagnosticsmbean");
		File agentOut = dir.resolve("agent.out").toFile();
		// jamlibdir points at the temp dir, so the first assertion expects the jar to be loaded
		// from jvmd_<user name>/libbci under it.
		Process agent = Processes.java(agentOut, "-Dstay=60000", "-cp", "target/zenteto.war:target/test-classes",
				"zenteto.jamrun", "jamconshost=127.0.0.2", "jamconsport=" + port, "jamlibdir=" + dir,
				"jvmd.instrumentationAgent.dynamic.load=true", "zenteto.TargetMain");
		String mgr = Processes.finish(manager, dir.resolve("manager.out").toFile(), 60);
		agent.destroy();
		String out = Processes.finish(agent, agentOut, 10);

		assertTrue(out.contains("jvmd.jar loaded from file:" + dir + "/jvmd_" + System.getProperty("user.name")
				+ "/libbci/jvmd.jar"), out);
		assertTrue(mgr.contains("target/test-classes|Y|Y|"), mgr);
		assertTrue(mgr.contains("Starting Instrumentation<EOC>"), mgr);
		assertTrue(mgr.contains("<EOT>\nDMS Table<EOT>\nBCI Table<EOT>"), mgr);
		assertTrue(mgr.contains("Instrumenting=true<EOR>"), mgr);
	}
}
