/*
 * Runs the manager jar over HTTPS with its own key and two agents. One agent uses
 * jamsecureCommunication=1 and trusts only the engine certificate packed into its war; the other
 * runs in PaaS mode and trusts the JVM's trust store. The first test gives both what they need and
 * expects the manager to finish a PING and a poll with each. The second gives the secure agent
 * another key's certificate and the PaaS agent the default trust store, and expects both to fail
 * TLS setup and retry.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** jamsecureCommunication=1 and jamIsPaasMode=1 against the HTTPS manager stand-in. */
class SecureCommunicationIT {

	@TempDir
	Path dir;

	@Test
	void secureAgentWithTheEngineCertificateAndPaasAgentTrustingItAnswerTheHttpsManager() throws Exception {
		Path engine = dir.resolve("engine");
		Path war = warWith(exportCert(engine, "engine.crt"));
		int port = Processes.freePort();
		Process manager = manager(port, "--https", engine.toString(), "--agents", "2");
		File secureOut = dir.resolve("secure.out").toFile(), paasOut = dir.resolve("paas.out").toFile();
		Process secure = agent(secureOut, war, port, NO_OPTIONS, "jamsecureCommunication=1");
		// PaaS mode trusts the JVM's trust store: here the manager's own key store
		Process paas = agent(paasOut, Paths.get("target/zenteto.war"), port, new String[] {"-Djavax.net.ssl.trustStore="
				+ engine.resolve("engine.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"}, "jamIsPaasMode=1");
		String mgr = Processes.finish(manager, dir.resolve("manager.out").toFile(), 90);
		String s = Processes.finish(secure, secureOut, 1);
		String p = Processes.finish(paas, paasOut, 1);

		assertTrue(mgr.contains("2 agent id(s), 2 finished"), mgr);
		// With limit -1 the split keeps trailing empty pieces, so the count minus one is exactly
		// the number of occurrences: two agents, each having answered two commands with no
		// checksum mismatch.
		assertEquals(2, mgr.split("commandsAnswered=2 checksumMismatches=0 \\(finished\\)", -1).length - 1, mgr);
		assertTrue(s.contains("Engine certificate successfully added to trust store"), s);
		for (String out : new String[] {s, p}) {
			assertTrue(out.contains("Selected the SSL Context protocol") && out.contains("Hello Accepted by Manager")
					&& out.contains("Received PING from Manager"), out);
		}
	}

	@Test
	void secureAgentRefusesAManagerWhoseCertificateIsNotTheEnginesAndPaasAgentOneItsTrustStoreLacks() throws Exception {
		Path engine = dir.resolve("engine");
		// Called only to create the engine key the manager serves with; the secure agent's war
		// gets the other key's certificate.
		exportCert(engine, "engine.crt");
		Path war = warWith(exportCert(dir.resolve("other"), "other.crt"));
		int port = Processes.freePort();
		Process manager = manager(port, "--https", engine.toString());
		File out = dir.resolve("secure.out").toFile(), paasOut = dir.resolve("paas.out").toFile();
		Process secure = agent(out, war, port, NO_OPTIONS, "jamsecureCommunication=1", "jamloglevel=4");
		Process paas = agent(paasOut, Paths.get("target/zenteto.war"), port, NO_OPTIONS, "jamIsPaasMode=1");
		// Waits until each agent has logged a retry countdown, so both have tried and failed one
		// connection before finish's zero timeout stops everything.
		await(out.toPath(), "Retry countdown");   // the first round has ended
		await(paasOut.toPath(), "Retry countdown");
		String s = Processes.finish(secure, out, 0);
		String p = Processes.finish(paas, paasOut, 0);
		String mgr = Processes.finish(manager, dir.resolve("manager.out").toFile(), 0);

		assertTrue(s.contains("Server certificate CN=127.0.0.2 is not the engine certificate"), s);
		assertTrue(p.contains("unable to find valid certification path"), p);
		for (String agent : new String[] {s, p}) {
			assertTrue(agent.contains("No SSL Context, suitable for connecting to the jvmd engine, could be initialized."), agent);
			assertFalse(agent.contains("Hello Accepted"), agent);
		}
		// no fallback to the broken SSL protocols
		assertTrue(s.contains("SSL Context protocol: TLSv1.2") && !s.contains("SSL Context protocol: SSLv"), s);
		assertFalse(mgr.contains("FROM-AGENT-ID"), mgr);
	}

	/** Makes the manager stand-in's key in httpsDir and exports its certificate, as the README does. */
	private Path exportCert(Path httpsDir, String name) throws Exception {
		Path cert = dir.resolve(name);
		Process p = new ProcessBuilder(Processes.JAVA, "-jar", new File("stubs/manager/target/manager.jar").getAbsolutePath(),
				"--https", httpsDir.toString(), "--export-cert", cert.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile()).start();
		// The export must exit 0 within 60 s; the certificate file it wrote in the temp dir is
		// returned.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
		return cert;
	}

	/** A copy of the war with the certificate at WEB-INF/resources/jvmdengine.crt. */
	private Path warWith(Path cert) throws Exception {
		Path war = dir.resolve("secure.war");
		Files.copy(Paths.get("target/zenteto.war"), war);
		// A zip file system on a jar: URI opens the copied war in place, and closing it writes the
		// new entry back into the file.
		try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + war.toUri()),
				Collections.<String, Object>emptyMap())) {
			Path entry = fs.getPath("WEB-INF/resources/jvmdengine.crt");
			Files.createDirectories(entry.getParent());
			Files.copy(cert, entry);
		}
		return war;
	}

	/** The HTTPS manager with PING and a poll, once it listens. */
	private Process manager(int port, String... options) throws Exception {
		Process m = Processes.manager(dir.toFile(), port, Arrays.asList(options), "PING", "82|showjam|32768|");
		// Returning only after the manager reports it is listening keeps the agents from
		// connecting before it can accept.
		await(dir.resolve("manager.out"), "listening");
		return m;
	}

	/** Waits up to 60 s for the text in a process's output. */
	private static void await(Path out, String text) throws Exception {
		// 600 tries at 100 ms give the 60 s. On a timeout it returns without failing and leaves
		// the later assertions to report.
		for (int i = 0; i < 600 && !new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains(text); i++) {
			Thread.sleep(100);
		}
	}

	private static final String[] NO_OPTIONS = {};

	private static Process agent(File out, Path war, int port, String[] jvmOptions, String... params) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(jvmOptions));
		// The JVM options come first so they apply to the child JVM. The mode parameters follow
		// the TargetMain class name that jamrun is given to start.
		args.addAll(Arrays.asList("-Dstay=60000", "-cp", war + File.pathSeparator + "target/test-classes",
				"zenteto.jamrun", "jamconshost=127.0.0.2", "jamconsport=" + port, "zenteto.TargetMain"));
		args.addAll(Arrays.asList(params));
		return Processes.java(out, args.toArray(new String[0]));
	}
}
