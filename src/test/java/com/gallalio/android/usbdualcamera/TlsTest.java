/*
 * Checks that HTTPS and RTSPS hand out the certificate stored in the app's PKCS12 file, and that a
 * certificate made anew in the settings reaches RTSPS. The test first writes a self-signed file
 * through the native call and stores its password, an RTSP port and enable_https before the
 * service starts. It then makes TLS requests on both ports and compares the certificate each
 * server presents with the one loaded from the file. `peer` does each request on a pool thread,
 * while the test thread waits in `waitFor`, which keeps running the main looper.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.gallalio.android.RTSPStreaming.RTSPStreaming;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HTTPS and RTSPS with the PKCS12 certificate, and a new certificate reaching RTSPS. */
@RunWith(RobolectricTestRunner.class)
public class TlsTest extends TestHost {

    @Test
    public void httpsAndRtspsServeTheCertificateAndANewOne() throws Exception {
        // RTSP gets its own free loopback port, stored as RtspPort below, so it does not collide
        // with the HTTP server's port.
        int rtspPort = Loopback.freePort();
        // The native writer is given only a path, so the certificate file's folder is created
        // first.
        MainFragment.getCertificateFile(TestHost.app()).getParentFile().mkdirs();
        // The password given here is the same one stored as pfx_password, so both the server and
        // `certificate("secret")` can open the file.
        assertTrue(RTSPStreaming.nativeCreateSelfSignedP12(MainFragment.getCertificateFile(TestHost.app()).getPath(), "secret"));
        // `commit` writes synchronously, so the settings are in place before `startService` reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("enable_https", true)
                .putString("pfx_password", "secret").putString("RtspPort", Integer.toString(rtspPort)).commit();
        USBCameraService service = TestHost.startService();
        int port = Loopback.startServer(service);
        // This is the reference certificate: the first one in the file as it stands now, before
        // any regeneration.
        Certificate first = certificate("secret");
        // A one-element array lets the lambda in `peer` hand back the answer's first line, or the
        // exception text, alongside the certificate.
        String[] status = new String[1];
        // The request ends with a blank line (CRLF after the auth header), so the server sees a
        // complete HTTP request before it answers.
        assertEquals(first, peer(port, "GET /serverinfo HTTP/1.1\r\n" + Loopback.AUTH + "\r\n", status));
        // The status line is the assertion message, so a failure shows what the server sent or
        // what was thrown.
        assertTrue(status[0], status[0].startsWith("HTTP/1.0 200"));

        // RTSP is restarted after TLS is set up, and the next assertion requires that this leaves
        // `usingCertFiles` set.
        service.httpServer.restartRtsp();
        assertTrue(service.httpServer.usingCertFiles);
        // An `OPTIONS` request with a `CSeq` is about the smallest RTSP request that a server
        // answers with a status line.
        assertEquals(first, peer(rtspPort, "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n", status));
        assertTrue(status[0], status[0].startsWith("RTSP/1.0 200"));

        // A new certificate made in the settings; RTSP off and on again serves it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen's preference fragment sits in `R.id.content`, and it is handed to
        // the static generator.
        MainFragment.generateSelfSignedCert((MainFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content));
        // The password is read back from the preferences rather than reused as "secret", so the
        // new file opens with whatever password the generator left there.
        Certificate second = certificate(PreferenceManager.getDefaultSharedPreferences(TestHost.app()).getString("pfx_password", ""));
        assertNotEquals(first, second);
        service.httpServer.restartRtsp();
        // The new certificate is asserted only after this second restart.
        service.httpServer.restartRtsp();
        assertEquals(second, peer(rtspPort, "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n", status));
    }

    /**
     * The certificate file is loaded as PKCS12. A wrong password makes `KeyStore.load` throw,
     * which fails the test.
     */
    private static Certificate certificate(String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(MainFragment.getCertificateFile(TestHost.app()))) {
            store.load(in, password.toCharArray());
        }
        // The first alias's certificate is returned. A store with no entries would throw
        // `NoSuchElementException` here.
        return store.getCertificate(store.aliases().nextElement());
    }

    /** The server's certificate over TLS on port, after the request; the answer's first line goes to status[0]. */
    private static Certificate peer(int port, String request, String[] status) throws Exception {
        // The TLS exchange runs on a pool thread, so the test thread stays free to run the main
        // looper in `waitFor` while the server answers.
        CompletableFuture<Certificate> answer = CompletableFuture.supplyAsync(() -> {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // The trust manager accepts any chain, because a self-signed certificate would
                // fail the default trust check. The test compares the certificate itself instead.
                context.init(null, new TrustManager[] {new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String type) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String type) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // An empty issuer list is enough, since no client certificate is offered.
                        return new X509Certificate[0];
                    }
                }}, null);
                try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
                    // A 5 s read timeout turns a silent server into an exception, caught below,
                    // well within the 15 s wait.
                    socket.setSoTimeout(5000);
                    socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                    StringBuilder line = new StringBuilder();
                    // Bytes are read until CR or the end of the stream. For example, "HTTP/1.0 200
                    // OK\r\n" yields "HTTP/1.0 200 OK".
                    for (int c = socket.getInputStream().read(); c >= 0 && c != '\r'; c = socket.getInputStream().read()) {
                        line.append((char) c);
                    }
                    status[0] = line.toString();
                    // Index 0 of the peer chain is the server's own certificate. By this point the
                    // handshake has already run for the write and read.
                    return socket.getSession().getPeerCertificates()[0];
                }
            } catch (Exception e) {
                // On failure the certificate is null, so the caller's `assertEquals` fails, and
                // `status[0]` keeps the exception text.
                status[0] = e.toString();
                return null;
            }
        });
        // Waiting goes through `waitFor`, so main-looper work is run for up to 15 s.
        // `answer.get()` then returns without blocking.
        assertTrue(TestHost.waitFor(answer::isDone, 15000));
        return answer.get();
    }
}
