package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.gallalio.android.usbdualcamera.SettingsHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** P8: the Mail page's TLS choice and its "verify" entry, which mails a loopback SMTP peer. */
@RunWith(RobolectricTestRunner.class)
public class MailSettingsTest {

    @After
    public void close() {
        SettingsHost.close();
    }

    /** A loopback SMTP peer that takes one session: login, one message, quit. */
    static final class SmtpPeer extends Thread {
        final ServerSocket socket;
        final StringBuffer mail = new StringBuffer();
        volatile String login = "";

        SmtpPeer() throws Exception {
            socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            start();
        }

        @Override
        public void run() {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                out.print("220 localhost\r\n");
                out.flush();
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.toUpperCase();
                    if (command.startsWith("EHLO")) {
                        out.print("250-localhost\r\n250 AUTH LOGIN PLAIN\r\n");
                    } else if (command.startsWith("AUTH")) {
                        for (int answers = command.startsWith("AUTH LOGIN") ? 2 : command.split(" ").length > 2 ? 0 : 1; answers > 0; answers--) {
                            out.print("334 \r\n");
                            out.flush();
                            login += in.readLine();
                        }
                        login += line;
                        out.print("235 accepted\r\n");
                    } else if (command.startsWith("DATA")) {
                        out.print("354 go on\r\n");
                        out.flush();
                        for (String data; (data = in.readLine()) != null && !data.equals("."); ) {
                            mail.append(data).append('\n');
                        }
                        out.print("250 queued\r\n");
                    } else if (command.startsWith("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        return;
                    } else {
                        out.print("250 ok\r\n");
                    }
                    out.flush();
                }
            } catch (Exception ignored) {
                // The test closes the socket when it ends.
            }
        }
    }

    @Test
    public void p8TlsChoiceSetsThePortAndVerifySendsATestMail() throws Exception {
        PreferenceFragmentCompat mail = openPage(open(), "mail_screen");
        ListPreference tls = mail.findPreference("mail_smtp_tls");
        for (String[] choice : new String[][] {{"2", "465"}, {"1", "587"}, {"0", "25"}}) {
            // What the list dialog does with a tapped entry.
            if (tls.callChangeListener(choice[0])) {
                tls.setValue(choice[0]);
            }
            assertEquals(choice[1], prefs().getString("mail_smtp_server_port", ""));
        }

        SmtpPeer peer = new SmtpPeer();
        try {
            enter(mail, "mail_address", "camera@example.com");
            enter(mail, "mail_smtp_server", "localhost");
            enter(mail, "mail_smtp_server_port", Integer.toString(peer.socket.getLocalPort()));
            enter(mail, "mail_smtp_user", "sender@example.com");
            enter(mail, "mail_smtp_password", "secret");
            mail.findPreference("verify_smtp_settings").performClick();

            assertTrue(TestHost.waitFor(() -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && "The test mail was sent.".equals(String.valueOf(shadowOf(dialog).getMessage()));
            }, 10000));
            peer.join(5000);
            assertTrue(peer.mail.toString(), peer.mail.toString().contains("Subject: USB camera:"));
            assertTrue(peer.mail.toString().contains("To: camera@example.com"));
            assertTrue(peer.mail.toString().contains("The mail settings work."));
            assertTrue(peer.login, !peer.login.isEmpty());
        } finally {
            peer.socket.close();
        }
    }
}
