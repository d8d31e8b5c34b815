/*
 * Runs motion detection end to end against local FTP and SMTP peers. Preferences set a two-second
 * motion_timeout, an FTP upload with deletion afterwards, and a notify mail. The menu then starts
 * detection, the test pattern's movement starts a recording in the motion folder, and stopping the
 * preview lets the timeout end it. The finished file goes to the FTP peer and its MediaStore row
 * is removed. The status codes the service broadcasts locally are collected in a list, so the test
 * can check which ones arrived.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Motion detection from the menu; motion records into the motion folder until motion_timeout; the upload. */
@RunWith(RobolectricTestRunner.class)
public class MotionTest extends TestHost {

    @Test
    public void motionRecordsIntoMotionFolderThenUploadsAfterTimeout() throws Exception {
        // try-with-resources closes both peers even when an assert fails part way.
        try (RecordingHost.FtpPeer ftp = new RecordingHost.FtpPeer(); RecordingHost.SmtpPeer smtp = new RecordingHost.SmtpPeer()) {
            android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                    .putInt("motion_timeout", 2).putBoolean("upload_to_ftp_server", true).putBoolean("delete_after_upload", true)
                    .putString("ftp_url", "ftp://127.0.0.1:" + ftp.port() + "/up").putString("ftp_user", "cam").putString("ftp_password", "secret")
                    .putBoolean("mail_smtp_notify", true);
            RecordingHost.mailSettings(editor, smtp);
            // commit writes synchronously, so every value is stored before the service is started.
            editor.commit();
            USBCameraService service = TestHost.startService();
            // A copy-on-write list lets the waitFor conditions read it while the receiver appends.
            List<Integer> statuses = new CopyOnWriteArrayList<>();
            LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // -1 is recorded for a broadcast that lacks the status extra.
                    statuses.add(intent.getIntExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status", -1));
                }
            }, new IntentFilter(service.getPackageName()));
            MainActivity activity = RecordingHost.screenWithCamera(service);

            shadowOf(activity).clickMenuItem(R.id.item_motion_detection);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Status 17 must arrive within two seconds of confirming the motion detection dialog.
            assertTrue(TestHost.waitFor(() -> statuses.contains(17), 2000));
            // The detector starts ten seconds later; the moving pattern is motion, which starts a motion recording.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(statuses.contains(15));
            assertTrue(statuses.toString(), TestHost.waitFor(service::isRecording, 40000));
            assertTrue(service.recordingMotion);
            // "DCIM/USBDualCamera/MD/" is exactly 22 characters, so the recording's path must
            // begin with that folder.
            assertEquals("DCIM/USBDualCamera/MD/", service.recorder.outputPath.toString().substring(0, 22));
            // The notify mail.
            assertTrue(TestHost.waitFor(() -> !smtp.messages.isEmpty(), 40000));
            // A condition that is never true makes waitFor a fixed 1.5-second pause; its result is
            // ignored.
            TestHost.waitFor(() -> false, 1500);

            // The scene goes still (no more frames): motion_timeout after the last motion the recording ends and is uploaded.
            service.primaryCamera.stopPreview();
            // A short real pause lets frames already in flight settle. The three looper seconds
            // that follow exceed the two-second motion_timeout, so the recording must have ended.
            TestHost.waitFor(() -> false, 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(service.isRecording());
            assertTrue(TestHost.waitFor(() -> !ftp.stored.isEmpty(), 40000));
            // Takes the first stored path; a single upload is expected here.
            String stored = ftp.stored.keySet().iterator().next();
            assertTrue(stored, stored.matches("/up/USBCamera/IPS_.*\\.mp4"));
            assertTrue(ftp.stored.get(stored).length > 0);
            // delete_after_upload removes the recording's MediaStore row.
            assertTrue(TestHost.waitFor(() -> videoRows() == 0, 5000));

            // A second click on the item turns detection off with no dialog: status 16 is
            // broadcast and the detector stops.
            shadowOf(activity).clickMenuItem(R.id.item_motion_detection);
            assertTrue(statuses.contains(16));
            assertFalse(service.motionDetector.isRunning());
        }
    }

    private static int videoRows() {
        // Counts every row in the primary external video collection; the try closes the cursor.
        try (Cursor cursor = TestHost.app().getContentResolver().query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
