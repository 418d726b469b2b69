package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class AsyncClientTest {

	/** The value of a part of the agent's multipart body: after the blank line, up to the CRLF before the next boundary. */
	static String part(String body, String name) {
		int start = body.indexOf("name=\"" + name + "\"");
		start = body.indexOf("\r\n\r\n", start) + 4;
		return body.substring(start, body.indexOf("\r\n-------boundary", start));
	}

	@Test
	void helloCarriesTheSha1HexOfItsDataPart() throws Exception {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		HttpServer manager = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		manager.createContext("/jamservlet/comm", exchange -> {
			InputStream in = exchange.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				received.write(buf, 0, n);
			}
			byte[] reply = "HELLO-ACCEPTED".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		manager.start();
		try {
			Args.setPaasMode("");
			Args.setSecureCommn("");
			AgentAttr.vips = "<host>,127.0.0.2,host";
			AgentAttr.jvmID = "5555";
			AsyncClient.initAsyncClient("127.0.0.2", String.valueOf(manager.getAddress().getPort()), false);
			String hello = "AJVM" + "Vendor|17|5555|Linux|" + Globals.JAM_EOC + "|";

			AsyncClient.sendDataBuffer(hello.getBytes("UTF-8"), null, true);

			assertEquals("HELLO-ACCEPTED\n", new String(AsyncClient.receiveDataBuffer(), "UTF-8"));
			String body = received.toString("ISO-8859-1");
			String data = part(body, "DATA-PART");
			assertEquals(hello, data);
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data.getBytes("ISO-8859-1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : sha1) {
				hex.append(String.format("%02x", b));
			}
			assertEquals(hex.toString(), part(body, "AsyncClient: CHECKSUM-PART"));
			assertTrue(body.endsWith("-------boundary--\r\n"));
		} finally {
			manager.stop(0);
		}
	}
}
