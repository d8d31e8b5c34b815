/*
 * Records by hand on a camera and checks that the FTP peer receives one MP4 under the URL's
 * folder.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A manual recording uploads with upload_manual_recording_to_ftp_server into the URL's folder, and stays without delete_after_upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TestHost {

    @Test
    public void manualRecordingUploadsWithItsOwnSetting() throws Exception {
        // The FTP peer is closed by try-with-resources even when an assertion fails.
        try (RecordingHost.FtpPeer ftp = new RecordingHost.FtpPeer()) {
            PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("upload_manual_recording_to_ftp_server", true)
                    .putString("ftp_url", "ftp://127.0.0.1:" + ftp.port() + "/up").putString("ftp_user", "cam").putString("ftp_password", "secret")
                    .commit();
            USBCameraService service = TestHost.startService();
            MainActivity activity = RecordingHost.screenWithCamera(service);
            activity.recordButton.performClick();
            assertTrue(TestHost.waitFor(service::isRecording, 40000));
            // The condition never holds, so this only runs the main looper for 1.5 s, giving the
            // recording content before the second click stops it.
            TestHost.waitFor(() -> false, 1500);
            activity.recordButton.performClick();

            assertTrue(TestHost.waitFor(() -> !ftp.stored.isEmpty(), 40000));
            String stored = ftp.stored.keySet().iterator().next();
            // For example, "/up/IPS_x.mp4" matches: it is a single file directly in /up.
            assertTrue(stored, stored.matches("/up/IPS_[^/]*\\.mp4"));
            // Bytes 4 to 7 of an MP4 file hold the first box's type, "ftyp", after the 4-byte
            // size.
            assertEquals("ftyp", new String(ftp.stored.get(stored), 4, 4));
            assertEquals(1, RecordingTest.published(new HashMap<>()));
        }
    }
}
