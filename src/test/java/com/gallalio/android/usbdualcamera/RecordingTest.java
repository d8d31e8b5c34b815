package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.gallalio.android.host.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** The record FAB records the camera into an MP4 file that a player reads; pause and resume keep audio and video in step. */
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
        // The pause (1.5 s) is left out of both tracks alike, to within a second on a loaded host.
        for (DemuxerTrack audio : demuxer.getAudioTracks()) {
            assertEquals(video.getMeta().getTotalDuration(), audio.getMeta().getTotalDuration(), 1.0);
        }
    }

    /** The screen stops (Home) and comes back: the recording and /video get the camera's frames all along. */
    @Test
    public void recordingAndVideoGoOnWhileTheScreenIsStopped() throws Exception {
        USBCameraService service = TestHost.startService();
        ActivityController<MainActivity> screen = TestHost.screen(service);
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 40000));
        int port = Loopback.startServer(service);
        screen.get().recordButton.performClick();
        assertTrue(TestHost.waitFor(service::isRecording, 40000));

        screen.pause().stop();
        assertEquals(service.previewWidth, DualOutputTest.frame(port, 3).getWidth());
        TestHost.waitFor(() -> false, 3000);
        screen.restart().resume();
        assertTrue(TestHost.waitFor(() -> screen.get().cameraService == service, 2000));
        assertEquals(service.previewWidth, DualOutputTest.frame(port, 3).getWidth());
        screen.get().recordButton.performClick();

        Map<String, File> files = new HashMap<>();
        assertTrue(TestHost.waitFor(() -> published(files) == 1, 40000));
        // The 3 s the screen was stopped are in the video track.
        assertTrue(MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(files.values().iterator().next())).getVideoTrack().getMeta().getTotalDuration() > 3);
    }

    /** recording_separately with two cameras records one file per camera, each with its camera's frames. */
    @Test
    public void separateRecordingGivesEachCameraItsFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("recording_separately", true).commit();
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plugTwoCameras(service);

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

    /** A loop segment's end (each_segment_length_video) restarts the recording, and one space check chain runs on. */
    @Test
    public void segmentRestartKeepsOneStatusChain() {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("each_segment_length_video", "1").commit();
        USBCameraService service = recording();
        // The segment's minute is near its end: the ticks restart the recording, which counts again from 0.
        service.recordSeconds = 58;
        assertTrue(TestHost.waitFor(() -> service.recordSeconds < 50, 10000));

        // The check runs every 4.8 s: twice in the next 9.6 s (0.5 s after the start, then 4.8 s later).
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9600));
        assertEquals(2, ShadowLog.getLogsForTag("SpaceChecker").size());
    }

    /** The space check splits a recording near 4 GB (four_gb_limit), and one check chain runs on. */
    @Test
    public void fourGbSplitKeepsOneStatusChain() throws Exception {
        USBCameraService service = recording();
        // The file grows to 3.9 GB (sparse, written past the muxer's place), and the next check splits it.
        ParcelFileDescriptor file = (ParcelFileDescriptor) service.recorder.fileDescriptor;
        new FileOutputStream(file.getFileDescriptor()).getChannel().write(ByteBuffer.wrap(new byte[1]), 3_900_000_000L);
        assertTrue(TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return service.recorder.fileDescriptor != file;
        }, 20000));

        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9600));
        assertEquals(2, ShadowLog.getLogsForTag("SpaceChecker").size());
    }

    /** With the folder picked on the settings page and save_to_sdcard on, the recording and the snapshot go into it, and the archive lists them. */
    @Test
    public void pickedFolderTakesRecordingAndSnapshot() throws Exception {
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        File folder = new File(Environment.getExternalStorageDirectory(), "Picked");
        assertTrue(folder.mkdirs());
        SettingsActivity settings = SettingsHost.open();
        PreferenceFragmentCompat main = SettingsHost.page(settings);
        IntentForResult picker = SettingsHost.tapForResult(settings, main, "sdcard_path");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + ExternalStorageProvider.AUTHORITY + "/tree/primary%3APicked")));
        main.findPreference("save_to_sdcard").performClick();
        SettingsHost.close();

        USBCameraService service = TestHost.startService();
        MainActivity activity = RecordingHost.screenWithCamera(service);
        activity.recordButton.performClick();
        assertTrue(TestHost.waitFor(service::isRecording, 40000));
        activity.findViewById(R.id.floating_action_snapshot).performClick();
        TestHost.waitFor(() -> false, 2000);
        activity.recordButton.performClick();
        File[] mp4 = folder.listFiles((dir, name) -> name.matches("IPS_.*\\.mp4"));
        assertTrue(TestHost.waitFor(() -> {
            try {
                return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4[0])).getVideoTrack().getMeta().getTotalFrames() > 5;
            } catch (Exception e) {
                return false;
            }
        }, 40000));
        String[] jpeg = folder.list((dir, name) -> name.matches("IPC_.*\\.jpg"));
        assertEquals(1, jpeg.length);
        String archives = Loopback.get(Loopback.startServer(service), "/getarchives", "");
        assertTrue(archives, archives.contains("/media/" + mp4[0].getName() + "\"") && archives.contains("/get/" + jpeg[0] + "\""));
    }

    /** The service recording its camera, started with the record FAB. */
    private static USBCameraService recording() {
        USBCameraService service = TestHost.startService();
        RecordingHost.screenWithCamera(service).recordButton.performClick();
        assertTrue(TestHost.waitFor(service::isRecording, 40000));
        return service;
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
