/*
 * Finds an SSLContext protocol that can reach a given URL. createSSLSocketFactory walks a shared
 * priority list, initialises a context for each name and proves it with a real HTTPS GET through
 * HTTPClient. It tries first with SSLv2Hello in each socket's enabled protocols and then without
 * it. The first context that passes is returned inside CustomizedSSLSocketFactory, which adjusts
 * every socket it creates. updateSSLContextProtocolsList can prepend names to the list, and names
 * the JVM does not provide are removed permanently.
 */
package zenteto;

import HTTPClient.HTTPConnection;
import HTTPClient.StandardHostnameVerifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLProtocolsHelper {

	private static final AgentLogger logger = AgentLogger.getInstance(SSLProtocolsHelper.class);

	private static final String SSL_V2_HELLO_PROTOCOL = "SSLv2Hello";

	private enum SSL_CONTEXT_PROTOCOL {
		TLSv1_2("TLSv1.2"),
		TLSv1_1("TLSv1.1"),
		TLSv1("TLSv1"),
		TLS("TLS"),
		SSLv3("SSLv3"),
		SSLv2("SSLv2"),
		SSL("SSL");
		
		private final String protocolName;
		
		private SSL_CONTEXT_PROTOCOL(String protocolName){
			this.protocolName = protocolName;
		}
		
		public String getProtocolName(){
			return protocolName;
		}
	}

	// SSL Context will be attempted in this order
	private static final List<String> sslContextProtocolsInPriority = new ArrayList<String>(Arrays.asList(
			SSL_CONTEXT_PROTOCOL.TLSv1_2.getProtocolName(), SSL_CONTEXT_PROTOCOL.TLSv1_1.getProtocolName(), 
			SSL_CONTEXT_PROTOCOL.TLSv1.getProtocolName(), SSL_CONTEXT_PROTOCOL.TLS.getProtocolName(), 
			SSL_CONTEXT_PROTOCOL.SSL.getProtocolName()));
	
	private static final String NO_SSL_CONTEXT_AVAILABLE_ERROR = "No SSLContext is available in the system.";
	
	private static final String SSL_GET_ERROR = "SSL related exception while doing GET over the jvmd engine url";

	private static final StandardHostnameVerifier STANDARD_HOSTNAME_VERIFIER = new StandardHostnameVerifier();
	
	/**
	 * Set only when the priority list has been emptied, and never reset, so every later
	 * createSSLSocketFactory call throws at once.
	 */
	private static boolean noSSLContextAvailable = false;
	
	private SSLProtocolsHelper() {
	}

	/**
	 * Empty strings are dropped, and names already in the list are discarded; the rest go to the
	 * front in the given order. For example, {"X", "", "TLSv1"} against the default list gives [X,
	 * TLSv1.2, TLSv1.1, TLSv1, TLS, SSL], so TLSv1 keeps its old place. A null array or a null
	 * element throws.
	 */
	public static void updateSSLContextProtocolsList(String[] sslProtocolsList) {
		List<String> tempProtocolsList = new ArrayList<String>();
		for (String protocol : sslProtocolsList) {
			if (protocol.length() != 0) {
				tempProtocolsList.add(protocol);
			}
		}

		tempProtocolsList.removeAll(sslContextProtocolsInPriority);
		sslContextProtocolsInPriority.addAll(0, tempProtocolsList);
	}

	public static SSLSocketFactory createSSLSocketFactory(URL url, final boolean forceByPass) throws Exception {
		logger.info("Initializing SSL Context...");
		if(noSSLContextAvailable){
			throw new SSLException(NO_SSL_CONTEXT_AVAILABLE_ERROR);
		}
		// An explicit iterator is needed so that unsupported names can be removed from the shared
		// list during the loop.
		final Iterator<String> iterator = sslContextProtocolsInPriority.iterator();
		while(iterator.hasNext()){
			final String sslContextProtocol = iterator.next();
			logger.fine("Will attempt to create https connection using SSL Context protocol: " + sslContextProtocol);
			SSLContext sslContext = null;
			try {
				sslContext = SSLContext.getInstance(sslContextProtocol);
				final TrustManager[] tms;
				// When forceByPass is false, certificates are checked by the agent's own trust
				// manager instead of the JVM default.
				if (forceByPass) {
					// the JVM's default trust store (javax.net.ssl.trustStore, else the JDK's cacerts)
					tms = null;
				} else {
					tms = new TrustManager[] { JVMAgentSecurityManager.getJVMDTrustManager() };
				}
				sslContext.init(null, tms, null);
			} catch (NoSuchAlgorithmException e) {
				logger.fine("No SSL Context found for protocol: " + sslContextProtocol);
				iterator.remove();
				continue;
			}

			// Index 0 of the result means the GET succeeded. Index 1 reports whether SSLv2Hello
			// stayed enabled, because configureProtocols may turn it off. A protocol that fails
			// both tries stays in the list.
			boolean[] testSSLContext = testSSLContext(url, sslContext, true);
			if(!testSSLContext[0]){
				testSSLContext = testSSLContext(url, sslContext, false);
				if(!testSSLContext[0]){
					continue;
				}
			}
			// This is true only when the first try succeeded and the socket accepted SSLv2Hello;
			// the second try always reports false.
			final boolean enableSSLv2ClientHello = testSSLContext[1];
			
			logger.info("Selected the SSL Context protocol: " + sslContextProtocol);
			logger.info("Will use the SSLv2 Client Hello?: " + enableSSLv2ClientHello);
			
			return new CustomizedSSLSocketFactory(sslContext.getSocketFactory(), enableSSLv2ClientHello);
		}
		// An empty list means no protocol exists in this JVM. Otherwise protocols existed, but
		// every one failed the GET test.
		if(sslContextProtocolsInPriority.size() == 0){
			noSSLContextAvailable = true;
			throw new SSLException(NO_SSL_CONTEXT_AVAILABLE_ERROR);
		} else {
			throw new SSLException("No SSL Context, suitable for connecting to the jvmd engine, could be initialized.");
		}
	}

	private static HTTPConnection createHTTPSConnection(URL url, SSLSocketFactory sslSocketFactory) throws IOException {
		HTTPConnection conn = new HTTPConnection(url);
		conn.setSSLSocketFactory(sslSocketFactory);
		conn.connect();
		return conn;
	}

	/**
	 * Only SSLException counts as a failed test. Other errors, such as an IOException from connect
	 * or an unknown host, propagate and stop the whole search instead of moving on to the next
	 * protocol.
	 */
	private static boolean[] testSSLContext(URL url, SSLContext sslContext, boolean enableSSLv2ClientHello) throws Exception {
		try{
			logger.fine("Will try with SSLv2 Client Hello?: " + enableSSLv2ClientHello);
			final CustomizedSSLSocketFactory customizedSSLSocketFactory = new CustomizedSSLSocketFactory(sslContext.getSocketFactory(), enableSSLv2ClientHello);
			final HTTPConnection httpsConnection = createHTTPSConnection(url, customizedSSLSocketFactory);
			logger.fine("Attempting to do GET over the jvmd engine url");
			httpsConnection.Get(url.getFile());
			return new boolean[]{true, customizedSSLSocketFactory.isEnableSSLv2ClientHello()};
		} catch(SSLException e){
			logger.info(SSL_GET_ERROR + ": " + e.getMessage());
			logger.fine(SSL_GET_ERROR, e);
			return new boolean[]{false, false};
		}
	}

	/**
	 * Passes every socket from the wrapped factory through configureProtocols. The SSLv2Hello flag
	 * can change: the first socket that rejects SSLv2Hello clears it for every later socket, and
	 * the caller reads the result back through isEnableSSLv2ClientHello.
	 */
	private static class CustomizedSSLSocketFactory extends SSLSocketFactory {

		private final SSLSocketFactory sslSocketFactory;
		private boolean enableSSLv2ClientHello;

		public CustomizedSSLSocketFactory(final SSLSocketFactory sslSocketFactory, final boolean enableSSLv2ClientHello) {
			this.sslSocketFactory = sslSocketFactory;
			this.enableSSLv2ClientHello = enableSSLv2ClientHello;
		}

		public boolean isEnableSSLv2ClientHello() {
			return enableSSLv2ClientHello;
		}

		/**
		 * Adds or removes SSLv2Hello so that the socket matches the flag. With the flag false,
		 * {TLSv1.2, SSLv2Hello, TLSv1} becomes {TLSv1.2, TLSv1}; with the flag true and SSLv2Hello
		 * missing, it is appended at the end.
		 */
		private void configureProtocols(SSLSocket socket) {
			final String[] enabledProtocols = socket.getEnabledProtocols();
			final int enabledProtocolsSize = enabledProtocols.length;
			int v2HelloEnabledPos = -1;
			// Seek for SSLv2Hello protocol
			for (int i = 0; i < enabledProtocolsSize; i++) {
				if (enabledProtocols[i].equalsIgnoreCase(SSL_V2_HELLO_PROTOCOL)) {
					v2HelloEnabledPos = i;
					break;
				}
			}

			if (enableSSLv2ClientHello && v2HelloEnabledPos == -1) {
				String[] newProtocols = new String[enabledProtocolsSize + 1];
	
				for(int i = 0; i < enabledProtocolsSize; i++) {
					newProtocols[i] = enabledProtocols[i];
				}
	
				newProtocols[newProtocols.length -1] = SSL_V2_HELLO_PROTOCOL;
				
				try{
					// setEnabledProtocols throws IllegalArgumentException for an unsupported name.
					// The socket then keeps its original list, which already lacks SSLv2Hello, so
					// returning early is enough.
					socket.setEnabledProtocols(newProtocols);
				} catch(IllegalArgumentException e){
					enableSSLv2ClientHello = false;
					logger.fine(SSL_V2_HELLO_PROTOCOL + " protocol is not supported for the SSL Socket Factory.");
					return;
				}
			}

			// The add branch leaves the flag true whenever it falls through, so this removal runs
			// only for sockets created while the flag is false.
			if (!enableSSLv2ClientHello && v2HelloEnabledPos != -1) {
				String[] newProtocols = new String[enabledProtocolsSize - 1];

				for (int i = 0; i < v2HelloEnabledPos; i++) {
					newProtocols[i] = enabledProtocols[i];
				}

				for (int i = v2HelloEnabledPos + 1; i < enabledProtocolsSize; i++) {
					newProtocols[i - 1] = enabledProtocols[i];
				}

				socket.setEnabledProtocols(newProtocols);
			}

		}

		/**
		 * Every overload follows the same pattern, so protocols are adjusted before any handshake
		 * on the returned socket.
		 */
		@Override
		public Socket createSocket() throws IOException {
			final SSLSocket socket = (SSLSocket) this.sslSocketFactory.createSocket();
			configureProtocols(socket);
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			final SSLSocket socket = (SSLSocket) this.sslSocketFactory.createSocket(host, port);
			configureProtocols(socket);
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			final SSLSocket socket = (SSLSocket) this.sslSocketFactory.createSocket(host, port);
			configureProtocols(socket);
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			final SSLSocket socket = (SSLSocket) this.sslSocketFactory.createSocket(address, port, localAddress, localPort);
			configureProtocols(socket);
			return socket;
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			final SSLSocket socket = (SSLSocket) this.sslSocketFactory.createSocket(s, host, port, autoClose);
			configureProtocols(socket);
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
			final SSLSocket socket = (SSLSocket) this.sslSocketFactory.createSocket(host, port, localHost, localPort);
			configureProtocols(socket);
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return this.sslSocketFactory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return this.sslSocketFactory.getSupportedCipherSuites();
		}
	}
}
