package zenteto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.TrustManager;

public class JVMAgentSecurityManager {

   private static AgentLogger log = AgentLogger.getInstance(JVMAgentSecurityManager.class);
	
	/**
	 * 
	 * @param inputStream
	 *            contains encoded X509Certificate values
	 * @return X509Certificate[] of list of deserialized Certificates
	 * @throws java.lang.Exception
	 * 
	 */
   public static X509Certificate[] getCertificateList(InputStream inputStream) throws Exception {

      // Decodes every X.509 certificate found in the stream and returns them in order.
      DataInputStream in = null;
      ByteArrayInputStream bais = null;
      X509Certificate[] x509CertList = null;
      Vector<X509Certificate> certVector = new Vector<X509Certificate>();
      try {
         CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
         in = new DataInputStream(inputStream);
         // Reads only what available() reports, so the whole encoding must already be readable
         // without blocking.
         byte input[] = new byte[in.available()];
         in.readFully(input);
         bais = new ByteArrayInputStream(input);
         // Certificates are read back to back until the bytes run out. A trailing partial or
         // invalid encoding throws, and nothing is returned.
         while (bais.available() > 0) {
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(bais);
            if (x509Cert != null) {
               certVector.addElement(x509Cert);
            }
         }
      } catch (CertificateException cex) {
         log.info("caught CertificateException " + cex.toString());
         throw cex;
      } finally {
         // Closing the wrapper also closes the caller's stream.
         if (in != null) {
            in.close();
         }
      }
      // The result is never null; empty input gives a zero-length array.
      if (certVector != null) {
         x509CertList = new X509Certificate[certVector.size()];
         certVector.copyInto(x509CertList);
      }
      return x509CertList;
   }

	/**
	 * JVMD own trust manager.
	 */
	private static TrustManager JVMD_TRUST_MANAGER;

	/**
	 * Prepare custom trust manager
	 * 
	 * @throws Exception
	 *             when the certificate list is null or empty
	 */
	public static void prepareCustomTM() throws Exception {
		// If the certificate list is either null or has no certificates, throw
		// an exception
		if (AgentAttr.certList != null && AgentAttr.certList.length > 0)
			JVMD_TRUST_MANAGER = new JVMDTrustManager(AgentAttr.certList);
		else {
			// Reached when AgentAttr.certList is null or empty; JVMD_TRUST_MANAGER is left
			// unchanged.
			log.info("Certificate array is null");
			throw new Exception("Certificate array is null");
		}
	}

	/**
	 * Get JVMD Trust Manager
	 * 
	 * @return JVMD Trust Manager
	 */
	public static TrustManager getJVMDTrustManager() {
		// Null until prepareCustomTM has succeeded once.
		return JVMD_TRUST_MANAGER;
	}

}
