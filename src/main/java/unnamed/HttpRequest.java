package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * The head of one request read from a client socket: the request line (method and path, without
 * the query string), the header fields, or a Flash "<policy-file-request/>". The body that follows
 * the head is read on with read().
 */
public final class HttpRequest {
    public final InputStream input;
    public final HashMap<String, String> headers = new HashMap<>();
    public String method = "";
    public String path = "";
    public boolean policyRequest;

    public HttpRequest(InputStream input) {
        this.input = input;
    }

    /** Reads the request line and the header fields up to the empty line. */
    public void parse() throws IOException {
        String requestLine = readLine();
        if (requestLine == null) {
            throw new IOException("No request");
        }
        if (requestLine.startsWith("<policy-file-request/>")) {
            policyRequest = true;
            return;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("Bad request line: " + requestLine);
        }
        method = parts[0];
        path = parts[1];
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        for (String line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
    }

    /** The value of a header field, whatever the case of its name; null when it is absent. */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    /** Reads body bytes into buffer; the count read, or -1 at the end of the stream. */
    public int read(byte[] buffer) throws IOException {
        return input.read(buffer);
    }

    // Reads one line byte by byte, so that no body byte is consumed; a NUL also ends a line
    // (the Flash policy request ends with one).
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c = input.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n' && c != 0) {
            if (c != '\r') {
                line.append((char) c);
            }
            if (line.length() > 8192) {
                throw new IOException("Line too long");
            }
            c = input.read();
        }
        return line.toString();
    }
}
