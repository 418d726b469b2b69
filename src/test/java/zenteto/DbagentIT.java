/*
 * Starts Dbagent from the packaged war against a manager process on a free port and sends ping, a
 * thread poll and the diagnostics request. It then checks the hello, the replies, and that the
 * agent process is still running after the manager has finished.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DB agent from the packed war, answering the manager stand-in. */
class DbagentIT {

	@TempDir
	Path dir;

	@Test
	void helloStartsWithAjdbWithNoHeapAndTheProcessStays() throws Exception {
		int port = Processes.freePort();
		Process manager = Processes.manager(dir.toFile(), port, "PING", "82|showjam|32768|", "showjvmddiagnosticsmbean");
		File agentOut = dir.resolve("agent.out").toFile();
		Process agent = Processes.java(agentOut, "-cp", "target/zenteto.war", "zenteto.Dbagent",
				"jamconshost=127.0.0.2", "jamconsport=" + port, "jamdbquerylength=2048");
		String mgr = Processes.finish(manager, dir.resolve("manager.out").toFile(), 60);
		// Liveness is sampled before finish collects the agent's output.
		boolean alive = agent.isAlive();
		String out = Processes.finish(agent, agentOut, 0);

		// vendor|version|jvmID|os|user|log level|max heap
		assertTrue(mgr.matches("(?s).*\\(\\d+ bytes\\): AJDB([^|]*\\|){6}0\\|.*"), mgr);
		assertTrue(mgr.contains("PING-A|") && mgr.contains("Thread Table<EOR>"), mgr);
		// dbQuerySize echoes jamdbquerylength=2048 from the agent's command line.
		assertTrue(mgr.contains("dbQuerySize=2048<EOR>") && mgr.contains("dbQuery=1<EOR>"), mgr);
		assertTrue(alive, out);
	}
}
