/*
 * Checks TLS peers against the engine certificates given at construction. A server chain passes
 * when any of its certificates equals one of them, or is issued and signed by one. Every client
 * check fails. The same array is offered as the accepted issuers.
 */
package zenteto;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its certificate chain holds one of the engine certificates, or holds
 * a certificate issued and signed by one of them. Clients are never trusted.
 */
public class JVMDTrustManager implements X509TrustManager {

	private static AgentLogger log = AgentLogger.getInstance(JVMDTrustManager.class);

	private final X509Certificate[] engineCerts;

	public JVMDTrustManager(X509Certificate[] engineCerts) {
		this.engineCerts = engineCerts;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not trusted");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Only one match is needed, anywhere in the chain, so the chain's order does not matter.
		for (X509Certificate cert : chain) {
			for (X509Certificate engineCert : engineCerts) {
				if (cert.equals(engineCert) || isIssuedBy(cert, engineCert)) {
					return;
				}
			}
		}
		// chain[0] is the server's own certificate in a TLS chain.
		log.severe("Server certificate " + chain[0].getSubjectX500Principal() + " is not the engine certificate");
		throw new CertificateException("Server certificate is not the engine certificate");
	}

	private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
		// Names must match before the signature is checked. Any verify failure counts as not
		// issued.
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return engineCerts;
	}
}
