package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/** The server tests' client side: the app's server on a free port, and raw requests to it on loopback. */
final class Loopback {

    static final String AUTH = "Authorization: Basic YWRtaW46YWRtaW4=\r\n";

    private Loopback() {
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The service with the server started on a free port (the Port setting); returns the port. */
    static int startServer(USBCameraService service) throws IOException {
        int port = freePort();
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("Port", Integer.toString(port)).commit();
        service.httpServer.startServer();
        return port;
    }

    /** Sends the request as it is and reads the answer, at most limit bytes, until the server closes. */
    static byte[] exchange(int port, byte[] request, int limit) throws Exception {
        CompletableFuture<byte[]> answer = CompletableFuture.supplyAsync(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(5000);
                socket.getOutputStream().write(request);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0 && out.size() < limit; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // what came before the end
            }
            return out.toByteArray();
        });
        assertTrue(TestHost.waitFor(answer::isDone, 15000));
        return answer.get();
    }

    /** A GET with the default user's authorization and the given extra headers; the whole answer as text. */
    static String get(int port, String path, String headers) throws Exception {
        String request = "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + AUTH + headers + "\r\n";
        return new String(exchange(port, request.getBytes(StandardCharsets.UTF_8), 1 << 20), StandardCharsets.ISO_8859_1);
    }
}
