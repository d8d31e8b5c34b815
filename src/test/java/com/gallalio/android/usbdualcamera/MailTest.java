/*
 * Turns on mail_send_snapshot with mail settings that point at a local SMTP peer, then opens the
 * main screen with a camera through RecordingHost. The test taps the snapshot button and checks
 * the first mail the peer receives: its recipient, a JPEG part, and an attachment named IPC_
 * followed by digits, dashes or dots.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With mail_send_snapshot the snapshot FAB's JPEG is mailed through the SMTP server of the mail settings. */
@RunWith(RobolectricTestRunner.class)
public class MailTest extends TestHost {

    @Test
    public void snapshotIsMailed() throws Exception {
        try (RecordingHost.SmtpPeer smtp = new RecordingHost.SmtpPeer()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("mail_send_snapshot", true);
            RecordingHost.mailSettings(editor, smtp);
            editor.commit();
            USBCameraService service = TestHost.startService();
            MainActivity activity = RecordingHost.screenWithCamera(service);

            activity.findViewById(R.id.floating_action_snapshot).performClick();
            // Allows up to 40 s for the snapshot to be taken and mailed.
            assertTrue(TestHost.waitFor(() -> !smtp.messages.isEmpty(), 40000));
            String mail = smtp.messages.get(0);
            assertTrue(mail, mail.contains("To: owner@example.org"));
            assertTrue(mail, mail.contains("Content-Type: image/jpeg"));
            // (?s) lets . match line breaks, so the filename may sit anywhere in the multi-line
            // message.
            assertTrue(mail, mail.matches("(?s).*filename=IPC_20[0-9-.]*\\.jpg.*"));
        }
    }
}
