package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A response read whole from the connection: status, headers and body.
 */
public class HTTPResponse {

    private static final int BUFFER_SIZE = 8192;

    private final int statusCode;

    /** Headers keyed by lower-case name; repeated headers are joined with ", ". */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private final byte[] body;

    /**
     * Reads one response. Interim (1xx) responses are skipped.
     * @param in the connection's input, positioned at the start of the response.
     * @throws IOException when the response cannot be read or is malformed.
     */
    HTTPResponse(final InputStream in) throws IOException {
        int status;
        do {
            final String statusLine = readLine(in);
            if (null == statusLine) {
                throw new EOFException("Connection closed before the response.");
            }
            final String[] parts = statusLine.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new ProtocolException("Bad status line: " + statusLine);
            }
            try {
                status = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                throw new ProtocolException("Bad status line: " + statusLine);
            }
            headers.clear();
            readHeaders(in);
        } while (status >= 100 && status < 200);
        statusCode = status;

        if (status == 204 || status == 304) {
            body = new byte[0];
        } else if (null != getHeader("Transfer-Encoding")
                && getHeader("Transfer-Encoding").toLowerCase(Locale.ROOT).contains("chunked")) {
            body = readChunked(in);
        } else if (null != getHeader("Content-Length")) {
            final long length;
            try {
                length = Long.parseLong(getHeader("Content-Length").trim());
            } catch (NumberFormatException e) {
                throw new ProtocolException("Bad Content-Length: " + getHeader("Content-Length"));
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out, length);
            body = out.toByteArray();
        } else {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out, -1);
            body = out.toByteArray();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @param name the header name, in any case.
     * @return the header's value, or null when it is absent.
     */
    public String getHeader(final String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @return the response body; a new stream on each call.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }

    /**
     * Reads header lines up to the empty line.
     */
    private void readHeaders(final InputStream in) throws IOException {
        String line;
        while (null != (line = readLine(in)) && !line.isEmpty()) {
            final int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new ProtocolException("Bad header line: " + line);
            }
            final String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            final String value = line.substring(colon + 1).trim();
            final String previous = headers.get(name);
            headers.put(name, null == previous ? value : previous + ", " + value);
        }
        if (null == line) {
            throw new EOFException("Connection closed within the response headers.");
        }
    }

    private static byte[] readChunked(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            final String line = readLine(in);
            if (null == line) {
                throw new EOFException("Connection closed within a chunked body.");
            }
            final int semicolon = line.indexOf(';');
            final long size;
            try {
                size = Long.parseLong((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new ProtocolException("Bad chunk size: " + line);
            }
            if (size == 0) {
                break;
            }
            copy(in, out, size);
            if (!"".equals(readLine(in))) {
                throw new ProtocolException("Missing end of chunk.");
            }
        }
        // trailer fields, up to the empty line, are not kept
        String trailer;
        while (null != (trailer = readLine(in)) && !trailer.isEmpty()) {
            continue;
        }
        return out.toByteArray();
    }

    /**
     * Copies {@code length} bytes, or up to the end of the stream when it is negative.
     */
    private static void copy(final InputStream in, final ByteArrayOutputStream out, final long length)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        long left = length;
        while (length < 0 || left > 0) {
            final int n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, left));
            if (n < 0) {
                if (length < 0) {
                    return;
                }
                throw new EOFException("Connection closed with " + left + " body bytes still expected.");
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    /**
     * Reads an ISO-8859-1 line ended by LF, without its CR LF.
     * @return the line, or null at the end of the stream before any byte.
     */
    private static String readLine(final InputStream in) throws IOException {
        final StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            line.append((char) c);
        }
        if (c < 0 && line.length() == 0) {
            return null;
        }
        final int end = line.length();
        return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
    }
}
