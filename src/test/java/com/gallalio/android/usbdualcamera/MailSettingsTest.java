/*
 * Opens the Mail settings page through SettingsHost and checks that each TLS choice writes its
 * SMTP port. It then fills in the fields so they point at a local SMTP peer and taps the verify
 * entry. The peer records the messages, RCPT commands and login it receives, and these are checked
 * once the success dialog shows. SettingsHost.close runs after each test.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.gallalio.android.usbdualcamera.SettingsHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Mail page's TLS choice and its "verify" entry, which mails a loopback SMTP peer. */
@RunWith(RobolectricTestRunner.class)
public class MailSettingsTest {

    @After
    public void close() {
        SettingsHost.close();
    }

    @Test
    public void tlsChoiceSetsThePortAndVerifySendsATestMail() throws Exception {
        PreferenceFragmentCompat mail = openPage(open(), "mail_screen");
        ListPreference tls = mail.findPreference("mail_smtp_tls");
        // Choice 2 writes port 465, choice 1 writes 587 and choice 0 writes 25; the stored port is
        // read after each choice.
        for (String[] choice : new String[][] {{"2", "465"}, {"1", "587"}, {"0", "25"}}) {
            // What the list dialog does with a tapped entry.
            if (tls.callChangeListener(choice[0])) {
                tls.setValue(choice[0]);
            }
            assertEquals(choice[1], prefs().getString("mail_smtp_server_port", ""));
        }

        try (RecordingHost.SmtpPeer peer = new RecordingHost.SmtpPeer()) {
            enter(mail, "mail_address", "camera@example.com, owner@example.com");
            enter(mail, "mail_smtp_server", "localhost");
            // The peer's port replaces the 25 left by the last TLS choice.
            enter(mail, "mail_smtp_server_port", Integer.toString(peer.port()));
            enter(mail, "mail_smtp_user", "sender@example.com");
            enter(mail, "mail_smtp_password", "secret");
            mail.findPreference("verify_smtp_settings").performClick();

            // String.valueOf turns a missing message into "null" instead of throwing, so polling
            // can continue until the success text appears.
            assertTrue(TestHost.waitFor(() -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && "The test mail was sent.".equals(String.valueOf(shadowOf(dialog).getMessage()));
            }, 10000));
            String text = String.join("", peer.messages);
            assertTrue(text, text.contains("Subject: USB camera:"));
            assertTrue(text.contains("To: camera@example.com, owner@example.com"));
            // The mail goes to both.
            assertEquals("[RCPT TO:<camera@example.com>, RCPT TO:<owner@example.com>]", peer.recipients.toString());
            assertTrue(text.contains("The mail settings work."));
            // The peer must have seen a login; its value is the failure message.
            assertTrue(peer.login, !peer.login.isEmpty());
        }
    }
}
