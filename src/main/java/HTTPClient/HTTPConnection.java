package HTTPClient;

import HTTPClient.config.PropertyInitializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP/1.1 connection to one server, given by the protocol, host and port of a URL. Each
 * request opens its own socket, sends "Connection: close" and reads the whole response before
 * returning it, so one instance may serve any number of requests, also from several threads.
 * For an https URL the socket is layered by the SSL socket factory set with
 * {@link #setSSLSocketFactory(SSLSocketFactory)} (by default the JVM's), and the TLS handshake is
 * made before anything is sent; a refused certificate therefore ends the call with an
 * {@link javax.net.ssl.SSLException}. The host name is not checked against the certificate here:
 * that is for the factory's trust managers.
 */
public class HTTPConnection {

    private static final Logger LOGGER = HttpClientLoggerFactory.getLogger(HTTPConnection.class.getName());

    private final boolean secure;
    private final String host;
    private final int port;

    /** The value of the Host header: the host, with the port when it is not the default. */
    private final String hostHeader;

    private volatile SSLSocketFactory sslSocketFactory;

    /** Connect and read timeout in milliseconds; 0 waits for ever. */
    private volatile int timeout;

    /** Plain sockets of the requests in progress, closed by {@link #stop()}. */
    private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<Socket>());

    /**
     * @param url an http or https URL; only its protocol, host and port are used.
     */
    public HTTPConnection(final URL url) {
        secure = "https".equals(url.getProtocol());
        host = url.getHost();
        port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        hostHeader = url.getPort() == -1 || url.getPort() == url.getDefaultPort() ? host : host + ":" + port;
    }

    /**
     * @param factory the factory of the TLS sockets for an https URL; null for the JVM default.
     */
    public void setSSLSocketFactory(final SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    /**
     * @param millis the connect and read timeout in milliseconds; 0 waits for ever.
     */
    public void setTimeout(final int millis) {
        timeout = millis;
    }

    /**
     * This library never prompts the user, so the flag is not used.
     * @param allow whether user interaction is allowed.
     */
    public void setAllowUserInteraction(final boolean allow) {
    }

    /**
     * Checks that the server can be reached: opens a socket, makes the TLS handshake for https,
     * and closes it again.
     * @throws IOException when the server cannot be reached or the handshake fails.
     */
    public void connect() throws IOException {
        final Socket plain = new Socket();
        try {
            open(plain);
        } finally {
            plain.close();
        }
    }

    /**
     * Sends a GET request.
     * @param file the path and query to request; empty means "/".
     * @return the response.
     * @throws IOException on failure; a failed TLS handshake gives an SSLException.
     */
    public HTTPResponse Get(final String file) throws IOException {
        return request("GET", file, null, null);
    }

    /**
     * Sends a POST request.
     * @param file the path and query to post to; empty means "/".
     * @param body the request body; null means empty.
     * @param headers extra request headers; may be null.
     * @return the response.
     * @throws IOException on failure; a failed TLS handshake gives an SSLException.
     */
    public HTTPResponse Post(final String file, final byte[] body, final NVPair[] headers) throws IOException {
        return request("POST", file, null == body ? new byte[0] : body, headers);
    }

    /**
     * Aborts the requests in progress by closing their sockets. The connection stays usable:
     * later requests open new sockets.
     */
    public void stop() {
        final List<Socket> sockets;
        synchronized (openSockets) {
            sockets = new ArrayList<Socket>(openSockets);
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Unable to close socket.", e);
            }
        }
    }

    /**
     * @param body the request body, or null to send no body and no Content-Length.
     */
    private HTTPResponse request(final String method, final String file, final byte[] body,
            final NVPair[] headers) throws IOException {
        final StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(null == file || file.isEmpty() ? "/" : file).append(" HTTP/1.1\r\n");
        appendHeader(head, "Host", hostHeader);
        if (null != headers) {
            for (NVPair header : headers) {
                appendHeader(head, header.getName(), header.getValue());
            }
        }
        if (null != body) {
            appendHeader(head, "Content-Length", String.valueOf(body.length));
        }
        appendHeader(head, "Connection", "close");
        head.append("\r\n");

        final Socket plain = new Socket();
        openSockets.add(plain);
        try {
            final Socket socket = open(plain);
            final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (null != body) {
                out.write(body);
            }
            out.flush();
            final InputStream in = new BufferedInputStream(socket.getInputStream());
            final HTTPResponse response = new HTTPResponse(in);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "{0} {1} on {2}:{3}: status {4}.", new Object[]{
                    method, file, host, String.valueOf(port), response.getStatusCode()});
            }
            return response;
        } finally {
            openSockets.remove(plain);
            plain.close();
        }
    }

    /**
     * Appends one header line; a null value is sent empty.
     */
    private static void appendHeader(final StringBuilder head, final String name, final String value) {
        head.append(name).append(": ").append(null == value ? "" : value).append("\r\n");
    }

    /**
     * Connects the given plain socket with the timeout set and, for https, layers a TLS socket on
     * it and makes the handshake. The caller closes the plain socket, which also ends the TLS
     * socket: SSLSocket.close() would wait up to the timeout for the server's close_notify.
     * @return the socket to talk through.
     */
    private Socket open(final Socket plain) throws IOException {
        plain.setTcpNoDelay(true);
        plain.connect(new InetSocketAddress(host, port), timeout);
        plain.setSoTimeout(timeout);
        if (!secure) {
            return plain;
        }
        final SSLSocketFactory factory = null == sslSocketFactory
                ? (SSLSocketFactory) SSLSocketFactory.getDefault() : sslSocketFactory;
        final SSLSocket socket = (SSLSocket) factory.createSocket(plain, host, port, true);
        socket.startHandshake();
        return socket;
    }

    /**
     * Holder of this class's mutable static settings.
     */
    public static final class MutableStatics {
    }

    /**
     * Reads the hosts not to proxy, '|' separated as in the JVM's "http.nonProxyHosts", from
     * "HTTPClient.nonProxyHosts" or else from "http.nonProxyHosts".
     */
    public static class NonProxyHostsPropertyInitializer implements PropertyInitializer {
    }
}
