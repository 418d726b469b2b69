/*
 * Sends Communicator's posts to a ServerSocket on 127.0.0.2. A FutureTask on its own thread reads
 * one HTTP request per connection, answers 200, and hands the request body back to the test. One
 * test checks that a short multi-byte message arrives intact with fine logging on. The other
 * checks that a file whose first post gets no answer is resent in full, all 4321 bytes, on a
 * second connection.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Posts through Communicator over plain HTTP to a server on loopback that takes the place of the manager. */
class CommunicatorTest {

	ServerSocket server;

	@BeforeEach
	void engine() throws Exception {
		Args.setPaasMode("");
		Args.setSecureCommn("");
		Args.setWhitelistId("");
		// A keep-alive timeout of 1 makes the unanswered first post in the retry test give up
		// quickly.
		Args.keepAliveTimeout = 1;
		AgentAttr.vips = "<host>";
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));
		// This call must come after the socket is created, because it needs the bound port.
		AsyncClient.initAsyncClient("127.0.0.2", String.valueOf(server.getLocalPort()), false);
	}

	@AfterEach
	void down() throws Exception {
		server.close();
		// The root log level goes back to 3 because one test raises it to 4.
		AgentLogger.setRootLogLevel(3);
	}

	@Test
	void fineLoggingOfAShortMultiByteMessageStillPostsIt() throws Exception {
		AgentLogger.setRootLogLevel(4);
		FutureTask<byte[]> post = serve(() -> answer(server.accept()));
		String message = "ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€ü€"; // 40 characters, 100 bytes
		new Communicator().sendData(message.getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(post.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8).contains(message));
	}

	@Test
	void aFileWhoseFirstPostTimesOutIsSentWholeOnTheRetry(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("rec.jfr"), new byte[4321]);
		FutureTask<byte[]> retry = serve(() -> {
			try (Socket first = server.accept()) { // never answered: the agent's read times out after keepAliveTimeout
				return answer(server.accept());
			}
		});
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			new Communicator().sendFileData(in, "rec.jfr");
		}
		// A length of 4321 shows that the second post carried the whole file, not just what was
		// left after the first attempt.
		assertEquals(4321, retry.get(10, TimeUnit.SECONDS).length);
	}

	private static FutureTask<byte[]> serve(Callable<byte[]> server) {
		FutureTask<byte[]> task = new FutureTask<byte[]>(server);
		new Thread(task).start();
		return task;
	}

	/** Reads one request, answers 200 with an empty body and returns the request's body. */
	private static byte[] answer(Socket s) throws Exception {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// The head is read one byte at a time until the blank line that ends the headers, so
			// no body bytes are taken with it.
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				head.write(in.read());
			}
			// A case-insensitive, dot-all match pulls out the Content-Length value. The request
			// must carry that header; without it, the whole head reaches parseInt and fails.
			String length = head.toString("ISO-8859-1").replaceAll("(?is).*content-length: *(\\d+).*", "$1");
			byte[] body = new byte[Integer.parseInt(length)];
			new DataInputStream(in).readFully(body);
			// The empty 200 reply completes the post for the client.
			socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return body;
		}
	}
}
