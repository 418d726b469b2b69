/*
 * Runs jamrun in its own JVM against a manager process on a free loopback port, then checks the
 * output of both sides. It checks the target program's arguments and properties, the hello and
 * handshake, and the replies to a scripted series of commands for threads, memory, GC, diagnostics
 * and JFR data. Two further runs check that the agent JVM exits with status 0 when the target main
 * returns, and when no main class is given.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** jamrun with the native stand-in, answering the manager stand-in's commands end to end. */
class AgentRoundIT {

	@TempDir
	Path dir;

	@Test
	void handshakeThenEachCommandAnsweredAndTheProgramRun() throws Exception {
		File jfr = dir.resolve("rec.jfr").toFile();
		// The 1234-byte size lets the manager's output confirm that the JFR file was saved in
		// full.
		Files.write(jfr.toPath(), new byte[1234]);
		int port = Processes.freePort();
		// These are the scripted manager commands; the final nonsense entry must come back in the
		// agent output as an invalid command.
		Process manager = Processes.manager(dir.toFile(), port, "PING", "0|NoProcessing|jamloglevel|4",
				"82|showjam|32768|", "130|showjam|", "1|showmem|", "577|showjam|", "showjvmddiagnosticsmbean",
				"1|showjfr|getjfrs", "1|showjfr|jfrstream " + jfr + " end", "nonsense");
		File agentOut = dir.resolve("agent.out").toFile();
		// Settings and -D properties before the class name go to the agent. After it,
		// jamloglevel=3 is removed from the program's arguments, so TargetMain sees only a and b.
		Process agent = Processes.java(agentOut, "-Dstay=60000", "-cp", "target/zenteto.war:target/test-classes",
				"zenteto.jamrun", "jamconshost=127.0.0.2", "jamconsport=" + port, "jamoptimizationlevel=0",
				"-Dk=v", "zenteto.TargetMain", "a", "jamloglevel=3", "b");
		// The manager's output is collected first, because it holds every reply the agent sent.
		String mgr = Processes.finish(manager, dir.resolve("manager.out").toFile(), 60);
		String out = Processes.finish(agent, agentOut, 1);

		assertTrue(out.contains("TargetMain args=[a, b] k=v"), out);
		// The hello's first field starts with AJVM or UJVM, and its third field is 5555.
		assertTrue(mgr.matches("(?s).*\\(\\d+ bytes\\): [AU]JVM[^|]*\\|[^|]*\\|5555\\|.*"), mgr);
		assertTrue(mgr.contains("HANDSHAKE-COMPLETE|\t|\t\t||"), mgr);
		assertTrue(mgr.contains("PING-A|"), mgr);
		// thread rows: name, 10 request columns, then total CPU ms
		assertTrue(mgr.matches("(?s).*Thread Table<EOR>.*\nmain(<EOC>\\^){10}<EOC>\\d+<EOC>.*"), mgr);
		assertTrue(mgr.contains("System Data<EOR>") && mgr.contains("Java System Data<EOR>")
				&& mgr.contains("OS Data<EOR>"), mgr);
		// 577: context switches, used physical memory and swap (%; no swap: -1), open files
		assertTrue(mgr.matches("(?s).*\n<EOC>\\d+<EOC>\\d+<EOC>-?\\d+<EOC>\\d*<EOC><EOT>.*"), mgr);
		assertTrue(mgr.contains("GC Count Duration<EOR>"), mgr);
		assertTrue(mgr.contains("JVMD Diagnostics MBean Data<EOR>") && mgr.contains("mgrHost=127.0.0.2<EOR>"), mgr);
		assertTrue(mgr.contains("JFR List : "), mgr);
		assertTrue(mgr.contains("file rec.jfr (1234 bytes) saved"), mgr);
		assertTrue(out.contains("Invalid command from manager:nonsense"), out);
		assertTrue(mgr.contains("reconnected after the last command"), mgr);
	}

	@Test
	void theJvmEndsWhenTheProgramDoes() throws Exception {
		File agentOut = dir.resolve("agent.out").toFile();
		Process agent = Processes.java(agentOut, "-cp", "target/zenteto.war:target/test-classes", "zenteto.jamrun",
				"jamconshost=127.0.0.2", "jamconsport=" + Processes.freePort(), "zenteto.TargetMain");
		String out = Processes.finish(agent, agentOut, 60);
		assertTrue(out.contains("TargetMain args=[]"), out);
		// Exit status 0 shows that the agent did not keep the JVM running once TargetMain
		// returned.
		assertEquals(0, agent.exitValue(), out);
	}

	@Test
	void noMainClass() throws Exception {
		File agentOut = dir.resolve("agent.out").toFile();
		Process agent = Processes.java(agentOut, "-cp", "target/zenteto.war", "zenteto.jamrun",
				"jamconshost=127.0.0.2", "jamconsport=" + Processes.freePort(), "-Dk=v");
		String out = Processes.finish(agent, agentOut, 60);
		assertTrue(out.contains("Please provide the java class to be run"), out);
		// A missing class is reported as a message rather than an uncaught exception, and the JVM
		// still exits with 0.
		assertFalse(out.contains("Exception in thread"), out);
		assertEquals(0, agent.exitValue(), out);
	}
}
