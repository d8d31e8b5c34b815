/*
 * Checks that when loop recording is on, starting a recording deletes the oldest MediaStore videos
 * until the rest fit under space_limit. Three 600 MB entries with rising DATE_MODIFIED are
 * inserted under DCIM/USBDualCamera before the service starts. After the record button is pressed
 * and recording begins, names reads the display names back through the content resolver. Recording
 * is then stopped so the test ends with the recorder idle.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With loop recording on, a recording's start trims the oldest recordings past space_limit. */
@RunWith(RobolectricTestRunner.class)
public class LoopTest extends TestHost {

    @Test
    public void recordingStartTrimsOldestPastSpaceLimit() {
        // space_limit is stored as a string, and the test treats "1" as 1 GB.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putBoolean("loop_recording", true).putString("space_limit", "1").commit();
        // Three earlier recordings of 600 MB each: 1.8 GB against a limit of 1 GB.
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        for (int day = 1; day <= 3; day++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/USBDualCamera");
            values.put(MediaStore.Video.Media.DISPLAY_NAME, "IPS_2026-12-0" + day + ".mp4");
            // 600L << 20 is 600 MiB in bytes: 629145600.
            values.put(MediaStore.Video.Media.SIZE, 600L << 20);
            // Each entry is one day (86400 s) newer than the one before, so day 1 is the oldest.
            values.put(MediaStore.Video.Media.DATE_MODIFIED, 1796000000L + day * 86400L);
            TestHost.app().getContentResolver().insert(videos, values);
        }
        USBCameraService service = TestHost.startService();
        MainActivity activity = RecordingHost.screenWithCamera(service);

        activity.recordButton.performClick();
        assertTrue(TestHost.waitFor(service::isRecording, 40000));
        List<String> names = names(videos);
        // At 1.8 GB against 1 GB, deleting day 1 leaves 1.2 GB, still over the limit, so day 2
        // goes too and only day 3's 600 MB remains.
        assertTrue(names.toString(), names.contains("IPS_2026-12-03.mp4"));
        assertTrue(names.toString(), !names.contains("IPS_2026-12-01.mp4") && !names.contains("IPS_2026-12-02.mp4"));
        activity.recordButton.performClick();
        assertTrue(TestHost.waitFor(() -> !service.isRecording(), 40000));
    }

    private static List<String> names(Uri videos) {
        List<String> names = new ArrayList<>();
        // A query with no projection or filter lists every row, and try-with-resources closes the
        // cursor.
        try (Cursor cursor = TestHost.app().getContentResolver().query(videos, null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
            }
        }
        return names;
    }
}
