/*
 * Shared fixtures for the recording-related tests. screenWithCamera opens the main screen bound to
 * the service, plugs one camera, and blocks until frames have a size. Peer runs a loopback accept
 * loop on a daemon thread and hands each connection to a subclass's serve. FtpPeer and SmtpPeer
 * answer just enough of their protocols to accept uploads and mail. They put what they get into
 * concurrent collections, written on the peer thread and read by the test thread. Closing a peer
 * closes its socket, which ends the loop.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertTrue;


import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * What the recording, snapshot, motion, FTP and mail tests share: a screen with a camera, and
 * loopback FTP and SMTP peers that keep what they receive.
 */
final class RecordingHost {

    /**
     * No instances; only static helpers and nested classes.
     */
    private RecordingHost() {
    }

    /** The main screen bound to the service, with one stand-in camera open and delivering frames. */
    static MainActivity screenWithCamera(USBCameraService service) {
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plug(TestHost.camera("Cam A"));
        // A positive previewWidth shows frames have arrived. The wait allows up to 40 s on a slow
        // host.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 40000));
        return activity;
    }

    /** A peer on 127.0.0.1 that serves one client at a time on its own thread. */
    abstract static class Peer implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port; port() reports it for the client settings.
         */
        final ServerSocket server;
        private final Thread thread;

        Peer() throws IOException {
            // Backlog of 5, bound to loopback only.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            thread = new Thread(() -> {
                // close() closes the socket; the pending accept then throws, is caught, and this
                // check ends the loop.
                while (!server.isClosed()) {
                    // Try-with-resources closes each client once serve returns, so clients are
                    // served one after another.
                    try (Socket client = server.accept()) {
                        serve(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)),
                                new PrintWriter(client.getOutputStream(), true));
                    } catch (IOException e) {
                        // the next client, or closed
                    }
                }
            }, getClass().getSimpleName());
            // Daemon, so a peer that is never closed does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return server.getLocalPort();
        }

        abstract void serve(BufferedReader in, PrintWriter out) throws IOException;

        /**
         * CRLF ends every reply, as both protocols require. The explicit flush is needed because
         * autoflush acts only on println, printf and format.
         */
        static void reply(PrintWriter out, String line) {
            out.print(line + "\r\n");
            out.flush();
        }

        @Override
        public void close() throws Exception {
            server.close();
            // Waits at most 2 s for the loop to notice the closed socket.
            thread.join(2000);
        }
    }

    /** FTP: one user, folders made and entered, passive STOR kept by full path; other commands 500. */
    static final class FtpPeer extends Peer {
        /**
         * Keyed by full path; a concurrent map because the peer thread writes and the test reads.
         */
        final Map<String, byte[]> stored = new ConcurrentHashMap<>();
        final List<String> folders = new CopyOnWriteArrayList<>();

        FtpPeer() throws IOException {
        }

        @Override
        void serve(BufferedReader in, PrintWriter out) throws IOException {
            // Starting from "", a relative name resolves under the root. For example, MKD rec
            // gives "/rec", CWD rec enters it, and STOR clip.mp4 stores "/rec/clip.mp4".
            String cwd = "";
            ServerSocket data = null;
            reply(out, "220 ready");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // The verb is the uppercased first word. The argument is the rest after one space,
                // or "" when nothing follows.
                String verb = line.split(" ", 2)[0].toUpperCase();
                String arg = line.length() > verb.length() + 1 ? line.substring(verb.length() + 1) : "";
                String path = arg.startsWith("/") ? arg : cwd + "/" + arg;
                if (verb.equals("USER")) {
                    reply(out, "331 password");
                } else if (verb.equals("PASS")) {
                    // Any user name passes; only the password "secret" logs in.
                    reply(out, arg.equals("secret") ? "230 in" : "530 refused");
                } else if (verb.equals("MKD") && !arg.isEmpty()) {
                    folders.add(path);
                    reply(out, "257 made");
                } else if (verb.equals("CWD") && folders.contains(path)) {
                    cwd = path;
                    reply(out, "250 entered");
                } else if (verb.equals("TYPE")) {
                    reply(out, "200 type");
                } else if (verb.equals("PASV")) {
                    // The port goes out as high and low bytes. For example, 50000 is sent as
                    // 195,80 (195 × 256 + 80).
                    data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    reply(out, "227 Entering Passive Mode (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")");
                } else if (verb.equals("STOR") && data != null) {
                    reply(out, "150 send");
                    // Reads until the client closes the data connection, then closes the passive
                    // socket. Clearing data below makes each upload need a fresh PASV.
                    try (ServerSocket listening = data; Socket socket = listening.accept(); InputStream stream = socket.getInputStream()) {
                        stored.put(path, stream.readAllBytes());
                    }
                    data = null;
                    reply(out, "226 stored");
                } else if (verb.equals("QUIT")) {
                    reply(out, "221 bye");
                    // Ends this client; the accept loop then takes the next one.
                    return;
                } else {
                    reply(out, "500 unknown");
                }
            }
        }
    }

    /** SMTP with AUTH LOGIN and PLAIN, any login taken: the login's lines and each message's text kept. */
    static final class SmtpPeer extends Peer {
        final List<String> messages = new CopyOnWriteArrayList<>();
        /**
         * Accumulates across every AUTH and every connection; volatile so the test thread sees the
         * peer thread's writes.
         */
        volatile String login = "";
        final List<String> recipients = new CopyOnWriteArrayList<>();

        SmtpPeer() throws IOException {
        }

        @Override
        void serve(BufferedReader in, PrintWriter out) throws IOException {
            reply(out, "220 ready");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String verb = line.split(" ", 2)[0].toUpperCase();
                if (verb.equals("EHLO")) {
                    // The "250-" line continues the reply and the "250 " line ends it, advertising
                    // both AUTH methods.
                    reply(out, "250-localhost");
                    reply(out, "250 AUTH LOGIN PLAIN");
                } else if (verb.equals("AUTH")) {
                    // LOGIN asks for the user and the password; PLAIN for its one answer, unless the line holds it.
                    for (int answers = line.toUpperCase().startsWith("AUTH LOGIN") ? 2 : line.split(" ").length > 2 ? 0 : 1; answers > 0; answers--) {
                        reply(out, "334 ");
                        login += in.readLine();
                    }
                    // The AUTH line itself is appended after its answers.
                    login += line;
                    reply(out, "235 accepted");
                } else if (verb.equals("DATA")) {
                    reply(out, "354 go on");
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    // Body lines are kept up to the lone "." that ends DATA, each followed by
                    // "\n".
                    for (String body = in.readLine(); body != null && !body.equals("."); body = in.readLine()) {
                        text.write((body + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    messages.add(text.toString(StandardCharsets.UTF_8));
                    reply(out, "250 queued");
                } else if (verb.equals("RCPT")) {
                    recipients.add(line);
                    reply(out, "250 ok");
                } else if (verb.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else if (verb.equals("HELO") || verb.equals("MAIL") || verb.equals("RSET") || verb.equals("NOOP")) {
                    reply(out, "250 ok");
                } else {
                    reply(out, "500 unknown");
                }
            }
        }
    }

    /** The SMTP settings of the mail page, pointed at the peer. */
    static void mailSettings(android.content.SharedPreferences.Editor editor, SmtpPeer peer) {
        // Points the client at the loopback peer, whose port is written as a string; the peer
        // accepts any login.
        editor.putString("mail_address", "owner@example.org").putString("mail_smtp_server", "127.0.0.1")
                .putString("mail_smtp_server_port", Integer.toString(peer.port())).putString("mail_smtp_user", "camera@example.org")
                .putString("mail_smtp_password", "secret");
    }
}
