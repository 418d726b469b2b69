package zenteto;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the packed agent and the manager stand-in as processes, as the README does. */
final class Processes {

	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	static final String NATIVE_DIR = new File("stubs/native/target").getAbsolutePath();
	/** What the JDK needs for the code's own reflection into the management internals. */
	static final List<String> JDK_FLAGS = Arrays.asList(
			"--add-opens", "jdk.management/com.sun.management.internal=ALL-UNNAMED",
			"--add-opens", "java.management/sun.management=ALL-UNNAMED",
			"--add-exports", "java.management/sun.management.counter=ALL-UNNAMED");

	private Processes() {
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A java process with the JDK flags and the native stand-in's folder; output goes to out. */
	static Process java(File out, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(JAVA);
		cmd.addAll(JDK_FLAGS);
		cmd.add("-Djava.library.path=" + NATIVE_DIR);
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** The manager stand-in on 127.0.0.2:port with the given commands. */
	static Process manager(File dir, int port, String... commands) throws IOException {
		File file = new File(dir, "commands.txt");
		Files.write(file.toPath(), Arrays.asList(commands), StandardCharsets.UTF_8);
		return new ProcessBuilder(JAVA, "-jar", new File("stubs/manager/target/manager.jar").getAbsolutePath(),
				String.valueOf(port), file.getPath(), "--out", dir.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "manager.out")).start();
	}

	/** Waits up to the time given for text to appear in a process's output file; true when it did. */
	static boolean await(File out, String text, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (out.exists() && new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the process to end by itself (destroying it after the time given) and returns its output. */
	static String finish(Process p, File out, int seconds) throws Exception {
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
