package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** M4, V3: the record FAB records the camera into an MP4 file that a player reads; pause and resume keep audio and video in step. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends TestHost {

    @Test
    public void recordFabWritesPlayableMp4WithTheCamerasFrames() throws Exception {
        USBCameraService service = TestHost.startService();
        MainActivity activity = RecordingHost.screenWithCamera(service);

        activity.recordButton.performClick();
        assertTrue(TestHost.waitFor(service::isRecording, 40000));
        TestHost.waitFor(() -> false, 2000);
        activity.recordPauseButton.performClick();
        TestHost.waitFor(() -> false, 1500);
        activity.recordPauseButton.performClick();
        TestHost.waitFor(() -> false, 1500);
        activity.recordButton.performClick();
        assertFalse(service.isRecording());

        Map<String, File> files = new HashMap<>();
        assertTrue(TestHost.waitFor(() -> published(files) == 1, 40000));
        File mp4 = files.values().iterator().next();
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        DemuxerTrack video = demuxer.getVideoTrack();
        assertTrue(video.getMeta().getTotalFrames() > 5);
        // The colour bars: white (75 %) at the left, black at the right.
        Picture picture = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4)).getNativeFrame();
        int width = picture.getWidth();
        assertEquals(180, luma(picture, width / 32), 12);
        assertEquals(16, luma(picture, width - width / 32), 12);
        // The pause is left out of both tracks alike.
        for (DemuxerTrack audio : demuxer.getAudioTracks()) {
            assertEquals(video.getMeta().getTotalDuration(), audio.getMeta().getTotalDuration(), 0.5);
        }
    }

    /** V3: recording_separately with two cameras records one file per camera, each with its camera's frames. */
    @Test
    public void separateRecordingGivesEachCameraItsFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("recording_separately", true).commit();
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plug(TestHost.camera("Cam A"));
        TestHost.plug(TestHost.camera("Cam B"));
        assertTrue(TestHost.waitFor(() -> service.hasBothCameras() && service.previewWidth > 0, 40000));

        activity.recordButton.performClick();
        assertTrue(TestHost.waitFor(service::isRecording, 40000));
        TestHost.waitFor(() -> false, 2500);
        activity.recordButton.performClick();

        Map<String, File> files = new HashMap<>();
        assertTrue(TestHost.waitFor(() -> published(files) == 2, 40000));
        for (String name : files.keySet()) {
            assertTrue(name, name.matches("IPS_.*\\.[LR]\\.mp4"));
            Picture picture = FrameGrab.createFrameGrab(NIOUtils.readableChannel(files.get(name))).getNativeFrame();
            assertEquals(180, luma(picture, picture.getWidth() / 32), 12);
        }
    }

    /** The bar's luma at column x: the lower of its top and bottom rows, as the pattern's moving square covers one at most. */
    private static int luma(Picture picture, int x) {
        byte[] plane = picture.getPlaneData(0);
        int stride = picture.getPlaneWidth(0);
        return Math.min(plane[4 * stride + x], plane[(picture.getHeight() - 5) * stride + x]) + 128;
    }

    /** The published (no longer pending) MP4 recordings, copied out of the MediaStore by name; their count. */
    static int published(Map<String, File> files) {
        ContentResolver resolver = TestHost.app().getContentResolver();
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = resolver.query(videos, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.IS_PENDING)) == 0 && !files.containsKey(name)) {
                    File copy = File.createTempFile("recording", ".mp4");
                    try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(videos, cursor.getLong(cursor.getColumnIndexOrThrow("_id"))))) {
                        Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.put(name, copy);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return files.size();
    }
}
