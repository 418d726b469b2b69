/*
 * Creates two RSA key pairs in a PKCS12 store with the JDK's keytool, exports one as the engine
 * certificate and has it sign the other's request. The engine certificate file is then loaded into
 * AgentAttr.certList, as the agent does, before the custom trust manager is built. The test
 * expects checkServerTrusted to accept both the engine certificate and the one it issued; an
 * exception from either call fails the test.
 */
package zenteto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JVMDTrustManagerTest {

	@TempDir
	static Path dir;

	static X509TrustManager engineTrust;
	static X509Certificate engine, issuedByEngine;

	static byte[] keytool(String... args) throws Exception {
		// There are five slots beyond the caller's arguments: the keytool path first, then the
		// -keystore and -storepass pairs after the arguments, so every call works on the same
		// keys.p12 in the temp dir.
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		cmd[args.length + 1] = "-keystore";
		cmd[args.length + 2] = dir.resolve("keys.p12").toString();
		cmd[args.length + 3] = "-storepass";
		cmd[args.length + 4] = "changeit";
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Standard output is read to its end before waitFor, so a long PEM cannot stall keytool on
		// a full pipe.
		for (int n; (n = p.getInputStream().read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		p.waitFor();
		return out.toByteArray();
	}

	static X509Certificate cert(byte[] pem) throws Exception {
		return JVMAgentSecurityManager.getCertificateList(new ByteArrayInputStream(pem))[0];
	}

	@BeforeAll
	static void certificates() throws Exception {
		for (String alias : new String[] {"engine", "leaf"}) {
			keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-validity", "2");
		}
		engine = cert(keytool("-exportcert", "-rfc", "-alias", "engine"));
		java.nio.file.Files.write(dir.resolve("leaf.csr"), keytool("-certreq", "-alias", "leaf"));
		issuedByEngine = cert(keytool("-gencert", "-rfc", "-alias", "engine", "-infile", dir.resolve("leaf.csr").toString()));
		java.nio.file.Files.write(dir.resolve("jvmdengine.crt"), keytool("-exportcert", "-rfc", "-alias", "engine"));

		// as the agent builds it: the engine certificate file, then the custom trust manager
		AgentAttr.certList = JVMAgentSecurityManager.getCertificateList(
				new FileInputStream(dir.resolve("jvmdengine.crt").toFile()));
		JVMAgentSecurityManager.prepareCustomTM();
		engineTrust = (X509TrustManager) JVMAgentSecurityManager.getJVMDTrustManager();
	}

	@Test
	void trustsTheEngineCertificateAndOneItIssued() throws Exception {
		engineTrust.checkServerTrusted(new X509Certificate[] {engine}, "RSA");
		engineTrust.checkServerTrusted(new X509Certificate[] {issuedByEngine}, "RSA");
	}
}
