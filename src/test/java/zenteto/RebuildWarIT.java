/*
 * Tests RebuildWar, which rewrites init parameter values in a war's WEB-INF/web.xml. Two tests run
 * its main in a child JVM from the packed war, with a line fed on standard input. The other calls
 * recreate in this JVM on a small war. The expected web.xml is built by applying the same value
 * replacements to the source, and it must equal the rebuilt entry as UTF-8 text, so any other
 * change to the file fails.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.sysman.e2e.model.ad4j.util.RebuildWar;

/** RebuildWar run as a deployer does, on an ear holding a war with the packed web.xml. */
class RebuildWarIT {

	@TempDir
	Path dir;

	private Process rebuild(File out, String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = "-cp";
		cmd[1] = "target/zenteto.war";
		cmd[2] = "oracle.sysman.e2e.model.ad4j.util.RebuildWar";
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = Processes.java(out, cmd);
		// A comma-separated line is written to standard input and the stream is closed, so a job
		// reading it reaches end of stream instead of blocking.
		p.getOutputStream().write("weblogic,pass,word\n".getBytes());
		p.getOutputStream().close();
		return p;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** A war holding only the given WEB-INF/web.xml. */
	private static byte[] war(String webXml) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (JarOutputStream w = new JarOutputStream(b)) {
			w.putNextEntry(new JarEntry("WEB-INF/web.xml"));
			w.write(webXml.getBytes("UTF-8"));
		}
		return b.toByteArray();
	}

	/** A deployer's comment, longer than one 32 KB read, with a character of two bytes. */
	private static final String COMMENT = "<!-- \u00e9" + new String(new char[40000]).replace('\0', 'x') + " -->";

	@Test
	void newEarHoldsTheWarWithTheGivenValues() throws Exception {
		String web;
		try (JarFile war = new JarFile("target/zenteto.war")) {
			// The inserted comment must come back unchanged in the rebuilt war, as the final
			// equality requires.
			web = new String(read(war.getInputStream(war.getEntry("WEB-INF/web.xml"))), "UTF-8").replaceFirst("<servlet>",
					COMMENT + "<servlet>");
		}
		File ear = dir.resolve("javadiagnosticagent.ear").toFile();
		try (JarOutputStream o = new JarOutputStream(new FileOutputStream(ear))) {
			o.putNextEntry(new JarEntry("META-INF/application.xml"));
			o.write("<application/>".getBytes());
			o.putNextEntry(new JarEntry("zenteto.war"));
			o.write(war(web));
		}
		File newEar = dir.resolve("new.ear").toFile();
		File out = dir.resolve("out.txt").toFile();
		// Sixteen positional arguments. The non-empty ones carry host mgr.example, port 3872, two
		// flags of 1, owner ops and id WL-42, matching the expected values below.
		String log = Processes.finish(rebuild(out, "-", dir.toString(), ear.getPath(), newEar.getPath(), "", "", "",
				"mgr.example", "", "3872", "", "", "1", "ops", "1", "WL-42"), out, 60);
		assertTrue(log.contains("Updation procedure completed successfully"), log);

		// Each row holds the parameter name, its value in the packed web.xml and its value after
		// the rebuild. The loop first asserts the old value is present, then swaps it in, so
		// jamconsport 3800 becomes 3872 in the expected text.
		String[][] values = { { "jamconshost", "127.0.0.2", "mgr.example" }, { "jamconsport", "3800", "3872" },
				{ "jamWhitelistId", "", "WL-42" }, { "jamIsPaasMode", "", "1" },
				{ "jamsecureCommunication", "", "1" }, { "jamOwner", "", "ops" } };
		for (String[] v : values) {
			String param = "<param-name>" + v[0] + "</param-name><param-value>";
			assertTrue(web.contains(param + v[1] + "<"), v[0]);
			web = web.replace(param + v[1] + "<", param + v[2] + "<");
		}
		String rebuilt = null;
		try (JarFile e = new JarFile(newEar)) {
			assertEquals("<application/>", new String(read(e.getInputStream(e.getEntry("META-INF/application.xml")))));
			JarInputStream war = new JarInputStream(e.getInputStream(e.getEntry("zenteto.war")));
			for (JarEntry en; (en = war.getNextJarEntry()) != null;)
				if (en.getName().equals("WEB-INF/web.xml"))
					rebuilt = new String(read(war), "UTF-8");
		}
		assertEquals(web, rebuilt);
	}

	@Test
	void theWalletOverloadWritesEachValueIntoTheWholeWebXml() throws Exception {
		String web = "<web-app>" + COMMENT, rebuilt = web;
		String[][] values = { { "jamconshost", "mgr.example" }, { "jamconsport", "3872" },
				{ "oracle.ad4j.groupidprop", "G1" }, { "oracle.ad4j.jvmidprop", "jvm-1" }, { "jampool", "P1" } };
		for (String[] v : values) {
			web += "<p><param-name>" + v[0] + "</param-name><param-value>old</param-value></p>";
			rebuilt += "<p><param-name>" + v[0] + "</param-name><param-value>" + v[1] + "</param-value></p>";
		}
		Path source = Files.write(dir.resolve("source.war"), war(web + "</web-app>"));
		String target = dir.resolve("target.war").toString();
		// Every parameter starts as old. Each passed value, including the pool P1 and group G1,
		// must replace it wherever it occurs after the long comment.
		RebuildWar.recreate(dir.toString(), dir.toString(), source.toString(), target, "mgr.example", "3872", "P1",
				"jvm-1", "0", null, "G1");
		try (JarFile w = new JarFile(target)) {
			assertEquals(rebuilt + "</web-app>", new String(read(w.getInputStream(w.getEntry("WEB-INF/web.xml"))), "UTF-8"));
		}
	}

	@Test
	void fewerThanSixteenArgumentsFailTheJob() throws Exception {
		File out = dir.resolve("out.txt").toFile();
		Process p = rebuild(out, "a", "b", "c");
		String log = Processes.finish(p, out, 60);
		// Three arguments instead of sixteen must produce the usage failure and a non-zero exit
		// status.
		assertTrue(log.contains("Ad4j Job failed::Please pass 16 arguments"), log);
		assertNotEquals(0, p.exitValue());
	}
}
