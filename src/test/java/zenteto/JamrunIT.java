/*
 * Runs jamrun from the packed war in a child JVM with one informational flag and checks the
 * printed text. The version flag must print the version and branch without starting the agent
 * thread. The support matrix flag must print its header and the RE mode section.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs the packed war as a user does: java -cp target/zenteto.war zenteto.jamrun ... */
class JamrunIT {

	static String jamrun(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = "target/zenteto.war";
		cmd[3] = "zenteto.jamrun";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard error is merged into standard output, and all of it is read before waiting. The
		// process must then exit with status 0 within 60 s, or the helper fails the test.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = p.getInputStream().read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		return out.toString("UTF-8");
	}

	@Test
	void versionLineAndNothingElseStarted() throws Exception {
		String out = jamrun("jamversion=true");
		assertTrue(out.contains("Agent Version: 13.5.0.0.0-7796\tBranch: 13.5.0.0.0fmw"), out);
		assertFalse(out.contains("Starting new JVMD Java agent thread"), out);
	}

	@Test
	void supportMatrix() throws Exception {
		String out = jamrun("jamsupportmatrix=true");
		assertTrue(out.contains("Support Matrix for agent - Version: 13.5.0.0.0-7796 Branch: 13.5.0.0.0fmw"), out);
		assertTrue(out.contains("Details of JVMs supported in RE mode (jamoptimizationlevel=2)"), out);
	}
}
