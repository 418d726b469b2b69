/*
 * Stands in for the central manager ("engine") that commands agents. It is a plain scripted
 * stand-in: it accepts the agent's multipart posts on /jamservlet/comm, checks the SHA-1 checksum
 * part, prints every message, and answers with the handshake replies and then the commands of a
 * file, one per message, until each agent has answered the last one.
 *
 * Usage:
 *   java -jar manager.jar <port> <commandsFile> [--agents N] [--out DIR] [--https DIR]
 *                         [--export-cert FILE] [--interval MS]
 *   java -jar manager.jar --https DIR --export-cert FILE     (export the certificate and exit)
 *
 * Commands file: one command per line; blank lines and lines starting with '#' are ignored.
 * Replies: hello (AJVM/UJVM/AJDB...) -> HELLO-ACCEPTED, HANDSHAKE-COMPLETE -> DATA-ACK, anything
 * else -> the agent's next command; the answer to the last command gets "Manager Shutting down"
 * (an agent that reconnects after its last command, as after an invalid one, has finished too).
 * When N agents (default 1) got there, a summary is printed and the process exits 0. With no
 * message for 120 s it prints the summary and exits 1.
 * --https DIR serves HTTPS with DIR/engine.p12 (made with keytool when missing);
 * --export-cert FILE writes the server certificate as PEM (making FILE's folder). Posts with a
 * jfrFileName header carry a raw file, saved under --out (default: current dir). --interval MS
 * waits MS before answering with each command, as a manager that polls every MS (default 0).
 */
package stubs.manager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Manager {
    static final String DELIM = "-------boundary";
    static final char[] PASS = "changeit".toCharArray();

    /** What the manager knows of one agent id. */
    static class Agent {
        String label = "-", jvmId = "-";
        int messages, sent, answered, mismatches;
        boolean done;
    }

    static final Map<String, Agent> agents = new LinkedHashMap<>();
    static List<String> commands = new ArrayList<>();
    static int wanted = 1, doneCount;
    static long interval;
    static File outDir = new File(".");
    static volatile long lastMessage = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.2", httpsDir = null, exportCert = null;
        List<String> pos = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--agents": wanted = Integer.parseInt(args[++i]); break;
                case "--out": outDir = new File(args[++i]); break;
                case "--https": httpsDir = args[++i]; break;
                case "--export-cert": exportCert = args[++i]; break;
                case "--interval": interval = Long.parseLong(args[++i]); break;
                default: pos.add(args[i]);
            }
        }
        KeyStore ks = httpsDir == null ? null : keyStore(new File(httpsDir), host);
        if (exportCert != null) {
            if (ks == null) usage();
            String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(ks.getCertificate("engine").getEncoded());
            File certFile = new File(exportCert).getAbsoluteFile();
            certFile.getParentFile().mkdirs();   // e.g. DIR/WEB-INF/resources/ to pack into the war
            Files.write(certFile.toPath(), ("-----BEGIN CERTIFICATE-----\n" + b64
                    + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
            log("certificate written to " + exportCert);
            if (pos.isEmpty()) return;
        }
        if (pos.size() != 2) usage();
        for (String line : Files.readAllLines(new File(pos.get(1)).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) commands.add(line);
        }
        outDir.mkdirs();

        InetSocketAddress addr = new InetSocketAddress(host, Integer.parseInt(pos.get(0)));
        HttpServer server;
        if (ks != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(addr, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            server = s;
        } else {
            server = HttpServer.create(addr, 0);
        }
        server.createContext("/jamservlet/comm", Manager::handle);
        server.start();
        log("manager listening on " + (ks != null ? "https://" : "http://") + host + ":" + pos.get(0)
                + "/jamservlet/comm with " + commands.size() + " commands, waiting for " + wanted + " agent(s)");

        // Watchdog: a run never hangs.
        Thread dog = new Thread(() -> {
            while (true) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                if (System.currentTimeMillis() - lastMessage > 120000) {
                    synchronized (Manager.class) {
                        log("no message for 120 s, giving up");
                        summary();
                    }
                    System.exit(1);
                }
            }
        });
        dog.setDaemon(true);
        dog.start();
    }

    static void usage() {
        System.err.println("usage: java -jar manager.jar <port> <commandsFile> [--agents N]"
                + " [--out DIR] [--https DIR] [--export-cert FILE] [--interval MS]\n"
                + "       java -jar manager.jar --https DIR --export-cert FILE");
        System.exit(2);
    }

    /** Loads DIR/engine.p12, making it with the JDK's keytool first when it is missing. */
    static KeyStore keyStore(File dir, String host) throws Exception {
        File p12 = new File(dir, "engine.p12");
        if (!p12.exists()) {
            dir.mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "engine", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "365", "-dname", "CN=" + host, "-ext", "san=ip:" + host,
                    "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                    "-keypass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            log("created " + p12);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(method)) {
                reply(ex, 200, "manager stand-in is up\n");
            } else if ("POST".equals(method)) {
                lastMessage = System.currentTimeMillis();
                reply(ex, 200, onPost(ex, body));
            } else {
                reply(ex, 405, "method not allowed\n");
            }
        } catch (Exception e) {
            log("error handling request: " + e);
            ex.close();
        }
    }

    /** Handles one agent post and returns the reply text. */
    static String onPost(HttpExchange ex, byte[] body) throws Exception {
        String id = ex.getRequestHeaders().getFirst("FROM-AGENT-ID");
        if (id == null) id = "(none)";
        String jfr = ex.getRequestHeaders().getFirst("jfrFileName");
        String text;
        boolean mismatch = false;
        if (jfr != null) {
            File f = new File(outDir, new File(jfr).getName());
            try (OutputStream o = new FileOutputStream(f)) {
                o.write(body);
            }
            text = "";
            log("FROM-AGENT-ID " + id + ": file " + f.getName() + " (" + body.length + " bytes) saved to " + f.getPath());
        } else {
            Map<String, byte[]> parts = parseMultipart(body);
            byte[] data = parts.get("DATA-PART");
            String sum = null;
            for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                if (e.getKey().endsWith("CHECKSUM-PART")) sum = new String(e.getValue(), StandardCharsets.US_ASCII);
            }
            if (data == null) data = body;
            text = new String(data, StandardCharsets.UTF_8);
            String paas = ex.getRequestHeaders().getFirst("PAAS_MODE");
            log("FROM-AGENT-ID " + id + (paas != null ? " PAAS_MODE: " + paas : "") + " (" + data.length + " bytes): " + readable(text));
            if (sum != null && !sum.trim().equalsIgnoreCase(sha1Hex(data))) {
                mismatch = true;
                log("CHECKSUM MISMATCH from " + id + ": got " + sum.trim() + ", computed " + sha1Hex(data));
            }
        }

        String r;
        Agent a;
        if (text.startsWith("AJVM") || text.startsWith("UJVM") || text.startsWith("AJDB")) {
            // an agent that reconnects instead of answering its last command (as after an
            // invalid one) has finished too
            for (Map.Entry<String, Agent> e : agents.entrySet()) {
                Agent o = e.getValue();
                if (!o.done && o.sent == commands.size() && o.sent > 0) {
                    o.done = true;
                    doneCount++;
                    log("agent " + e.getKey() + " reconnected after the last command");
                }
            }
            a = new Agent();   // a hello starts a fresh cursor for this id
            agents.put(id, a);
            String[] f = text.split("\\|", -1);
            a.label = f[0];
            if (f.length > 2) a.jvmId = f[2];
            r = doneCount >= wanted ? "Manager Shutting down" : "HELLO-ACCEPTED";
        } else {
            a = agents.get(id);
            if (a == null) agents.put(id, a = new Agent());
            if (text.startsWith("HANDSHAKE-COMPLETE")) {
                r = "DATA-ACK";
            } else {
                if (a.sent > 0 && !a.done) a.answered++;
                if (a.sent < commands.size()) {
                    Thread.sleep(interval);
                    r = commands.get(a.sent++);
                } else {
                    r = "Manager Shutting down";
                    if (!a.done) {
                        a.done = true;
                        doneCount++;
                    }
                }
            }
        }
        a.messages++;
        if (mismatch) a.mismatches++;
        log("  -> reply to " + id + ": " + r);
        if (r.equals("Manager Shutting down") && doneCount >= wanted) {
            summary();
            Thread t = new Thread(() -> {
                try { Thread.sleep(500); } catch (InterruptedException ignored) { }
                System.exit(0);
            });
            t.start();
        }
        return r;
    }

    /** Splits the agent's multipart body into name -> value, removing only the framing CRLFs. */
    static Map<String, byte[]> parseMultipart(byte[] b) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delim = DELIM.getBytes(StandardCharsets.US_ASCII);
        byte[] next = ("\r\n" + DELIM).getBytes(StandardCharsets.US_ASCII);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int p = indexOf(b, delim, 0);
        while (p >= 0) {
            p += delim.length;   // after the delimiter: "--" ends the body, "\r\n" starts a part
            if (p + 2 > b.length || b[p] != '\r' || b[p + 1] != '\n') break;
            int h = indexOf(b, blank, p + 2);
            if (h < 0) break;
            String headers = new String(b, p + 2, h - p - 2, StandardCharsets.UTF_8);
            int v = h + 4;
            int end = indexOf(b, next, v);
            if (end < 0) break;
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                n += 6;
                byte[] val = new byte[end - v];
                System.arraycopy(b, v, val, 0, val.length);
                parts.put(headers.substring(n, headers.indexOf('"', n)), val);
            }
            p = end + 2;
        }
        return parts;
    }

    static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = from; i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (b[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String sha1Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Shows the agent's separator characters readably. */
    static String readable(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == 0x1d) sb.append("<EOC>");
            else if (c == 0x1e) sb.append("<EOR>\n");
            else if (c == 0x1f) sb.append("<EOT>\n");
            else if (c < 0x20 && c != '\n' && c != '\t') sb.append(String.format("<%02x>", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static void summary() {
        log("=== summary: " + agents.size() + " agent id(s), " + doneCount + " finished ===");
        for (Map.Entry<String, Agent> e : agents.entrySet()) {
            Agent a = e.getValue();
            log("agent " + e.getKey() + ": " + a.label + " jvmID=" + a.jvmId + " messages=" + a.messages
                    + " commandsAnswered=" + a.answered + " checksumMismatches=" + a.mismatches
                    + (a.done ? " (finished)" : ""));
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
