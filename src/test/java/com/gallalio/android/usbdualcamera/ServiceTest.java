/*
 * Checks that the service runs in the foreground and that its notification's actions work. The
 * test registers pass-through AVC and AAC encoders, starts the service with one camera, and calls
 * onStartCommand again so the notification is posted with its actions. It then sends each action's
 * intent back through onStartCommand. Afterwards the service must be recording, the HTTP server
 * must answer an authorized request on the chosen port, and a JPEG must appear in the MediaStore.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The service set up behind the check, its foreground notification and the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends TestHost {

    @Test
    public void notificationActionsRecordServeAndSnapshot() throws Exception {
        int port;
        // Binding port 0 finds a free port; the socket closes at once, so the service's server can
        // take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("Port", Integer.toString(port)).commit();
        // Both buffers are 2 MiB (1 << 21), and the encoder copies its input to its output
        // unchanged, so recording runs without a real codec.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, codec);
        USBCameraService service = TestHost.startService();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 10000));

        // The activity's start reaches onStartCommand, which posts the notification again, now with a camera and its actions.
        service.onStartCommand(new Intent(TestHost.app(), USBCameraService.class), 0, 2);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(3, notification.actions.length);
        for (Notification.Action action : notification.actions) {
            // Each action's saved intent goes straight to onStartCommand, as the system would
            // deliver it on a tap.
            service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 3);
        }

        assertTrue(service.isRecording());
        // The server answers on its own threads and hands some work to the main thread, so the request runs beside it.
        URL info = new URL("http://127.0.0.1:" + port + "/serverinfo");
        CompletableFuture<Integer> answer = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) info.openConnection();
                // Basic authorization with the test's credentials, base64-encoded without line
                // breaks as the header needs.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("admin:admin".getBytes(), Base64.NO_WRAP));
                return connection.getResponseCode();
            } catch (IOException e) {
                // Any I/O failure becomes -1, so the assert below reports it as a response code.
                return -1;
            }
        });
        assertTrue(TestHost.waitFor(answer::isDone, 10000));
        assertEquals(200, (int) answer.get());
        // The snapshot is saved asynchronously, so the MediaStore is polled until a JPEG shows up.
        assertTrue(TestHost.waitFor(() -> savedJpeg() != null, 10000));
    }

    /** The first JPEG image in the MediaStore (DCIM/USBDualCamera on this target), or null. */
    private static byte[] savedJpeg() {
        ContentResolver resolver = TestHost.app().getContentResolver();
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = resolver.query(images, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Only the first row whose display name ends in .jpg is read; the method returns
                // on it either way.
                if (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)).endsWith(".jpg")) {
                    try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, cursor.getLong(cursor.getColumnIndexOrThrow("_id"))))) {
                        byte[] bytes = in.readAllBytes();
                        // The bytes are kept only if they start with the JPEG marker FF D8;
                        // otherwise null, and the caller polls again.
                        return bytes.length > 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8 ? bytes : null;
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
