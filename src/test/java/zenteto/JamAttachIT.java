/*
 * Starts a target JVM from the test classes and waits until it has printed TargetMain. It then
 * runs JamAttach from the war with the target's pid and the manager's port, and checks that the
 * manager got the hello and replies and that the target survived. A second test runs JamAttach
 * without attachPID and expects a failure message.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JamAttach loads the packed war into a running JVM, whose agent then answers the manager stand-in. */
class JamAttachIT {

	@TempDir
	Path dir;

	@Test
	void attachedAgentSendsItsHelloAndTheTargetKeepsRunning() throws Exception {
		File targetOut = dir.resolve("target.out").toFile();
		Process target = Processes.java(targetOut, "-Dstay=60000", "-cp", "target/test-classes", "zenteto.TargetMain");
		// Polls up to 100 times at 100 ms, about 10 s, so the attach does not start before the
		// target's main has begun.
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(targetOut.toPath()), "UTF-8").contains("TargetMain"); i++) {
			Thread.sleep(100);
		}
		int port = Processes.freePort();
		Process manager = Processes.manager(dir.toFile(), port, "PING", "82|showjam|32768|");
		File attachOut = dir.resolve("attach.out").toFile();
		Process attach = Processes.java(attachOut, "-cp", "target/zenteto.war", "zenteto.JamAttach",
				"attachPID=" + target.pid(), "jamconshost=127.0.0.2", "jamconsport=" + port);
		String attachLog = Processes.finish(attach, attachOut, 60);
		String mgr = Processes.finish(manager, dir.resolve("manager.out").toFile(), 60);
		// Liveness is sampled before finish, which with a zero timeout destroys a target that is
		// still running.
		boolean alive = target.isAlive();
		String out = Processes.finish(target, targetOut, 0);

		assertTrue(mgr.matches("(?s).*\\(\\d+ bytes\\): [AU]JVM.*\\|zenteto\\.TargetMain\\|.*"), mgr + attachLog);
		assertTrue(mgr.contains("PING-A|") && mgr.contains("Thread Table<EOR>"), mgr);
		assertTrue(alive && out.contains("JVMD Starting..."), out);
	}

	@Test
	void noAttachPid() throws Exception {
		File out = dir.resolve("attach.out").toFile();
		Process attach = Processes.java(out, "-cp", "target/zenteto.war", "zenteto.JamAttach", "jamconshost=127.0.0.2");
		String log = Processes.finish(attach, out, 60);
		assertTrue(log.contains("Destination process not specified") && log.contains("JamAttach failed"), log);
	}
}
