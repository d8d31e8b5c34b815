/*
 * Drives the app's HTTP routes over loopback with a service that has one plugged camera. It covers
 * the page's size list and size choice, the camera switch, the motion toggle and status, and
 * server info. It also covers a snapshot's archive link with full and ranged downloads, a missing
 * file, and the voice-clip upload with its playback and cleanup. Requests go through Loopback's
 * raw-socket helpers, and body() cuts each answer at the blank line after its header. The motion
 * and voice tests move the main looper's clock by hand, so the delays they check run without real
 * waiting.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The page's calls, the archive with its downloads, and the uploaded voice clip. */
@RunWith(RobolectricTestRunner.class)
public class ServerRoutesTest extends TestHost {

    /**
     * Everything after the first CRLFCRLF; with none, indexOf gives -1 and the cut starts at index
     * 3.
     */
    private static String body(String answer) {
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    /**
     * Shared setup: starts the service, plugs one camera and fails unless a primary camera with a
     * preview size appears within 10 s.
     */
    private static USBCameraService serviceWithCamera() {
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 10000));
        return service;
    }

    @Test
    public void pageCallsSizeSwitchMotionAndInfo() throws Exception {
        USBCameraService service = serviceWithCamera();
        int port = Loopback.startServer(service);
        String sizes = body(Loopback.get(port, "/size", ""));
        // The list must offer a click handler for size1 and mark one entry as selected.
        assertTrue(sizes, sizes.contains("onItemClick('size1')") && sizes.contains("data-sel=\"yes\""));
        // The camera offers 640x480, 1280x720 and 1920x1080 in each format; the sorted list's second entry.
        Loopback.get(port, "/size1", "");
        assertTrue(TestHost.waitFor(() -> service.previewWidth == 1280 && service.previewHeight == 720, 10000));

        // With a single camera, the switch route answers with the text saying two cameras are
        // needed.
        assertEquals(service.getString(R.string.server_requires_dual_cameraa), body(Loopback.get(port, "/camswitch", "")));
        // Status values seen in this test: 0 off, -1 while the detector waits to start, 1 once it
        // runs.
        assertEquals("0", body(Loopback.get(port, "/get_motion_status", "")));
        assertTrue(Loopback.get(port, "/toggle_motion", "").startsWith("HTTP/1.0 200"));
        // The detector starts ten seconds later (busy till then); a second toggle stops it.
        assertTrue(TestHost.waitFor(() -> service.cameraBusy, 5000));
        assertEquals("-1", body(Loopback.get(port, "/get_motion_status", "")));
        // Moves the main looper ten seconds ahead so the delayed detector start runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1", body(Loopback.get(port, "/get_motion_status", "")));
        Loopback.get(port, "/toggle_motion", "");
        // The second toggle stops the detector, and the status reads 0 again.
        assertTrue(TestHost.waitFor(() -> !service.motionDetector.isRunning(), 5000));
        assertEquals("0", body(Loopback.get(port, "/get_motion_status", "")));
        assertTrue(body(Loopback.get(port, "/serverinfo", "")).startsWith(service.getString(R.string.no_client)));
    }

    @Test
    public void snapshotListedAndDownloadedInRanges() throws Exception {
        USBCameraService service = serviceWithCamera();
        int port = Loopback.startServer(service);
        // The route answers at once, and the file appears later, so the archive page is polled
        // below for an IPC_ JPEG link.
        assertTrue(body(Loopback.get(port, "/getsnapshot", "")).startsWith(service.getString(R.string.snapshot)));
        // A one-element array lets the lambda hand the link out; a failed request counts as not
        // found, and the poll retries.
        String[] link = new String[1];
        assertTrue(TestHost.waitFor(() -> {
            try {
                Matcher matcher = Pattern.compile("href=\"(/get/IPC_[^\"]+\\.jpg)\"").matcher(Loopback.get(port, "/getarchives", ""));
                link[0] = matcher.find() ? matcher.group(1) : null;
            } catch (Exception e) {
                link[0] = null;
            }
            return link[0] != null;
        }, 10000));

        // Waits until every image is whole and its MediaStore size is filled in, as on a device,
        // before downloading.
        assertTrue(TestHost.waitFor(ServerRoutesTest::fillSizes, 5000));
        // A plain GET without Range, reading up to 4 MiB (1 << 22); ISO-8859-1 maps each byte to
        // one char, so the header can be matched as text.
        byte[] whole = Loopback.exchange(port, ("GET " + link[0] + " HTTP/1.1\r\n" + Loopback.AUTH + "\r\n").getBytes(StandardCharsets.UTF_8), 1 << 22);
        String head = new String(whole, StandardCharsets.ISO_8859_1);
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head);
        assertTrue(head, head.startsWith("HTTP/1.0 200") && length.find());
        long total = Long.parseLong(length.group(1));
        assertTrue(total > 100);

        // Ranges are inclusive: 0-99 is 100 bytes, answered with 206 and a Content-Range naming
        // the total; e.g. a total of 5000 gives "bytes 0-99/5000".
        String part = Loopback.get(port, link[0], "Range: bytes=0-99\r\n");
        assertTrue(part, part.startsWith("HTTP/1.0 206") && part.contains("Content-Range:bytes 0-99/" + total));
        byte[] bytes = body(part).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(100, bytes.length);
        // Byte 1 must be D8, the second byte of the JPEG start marker; ISO-8859-1 turns the body's
        // chars back into the same bytes.
        assertEquals(0xD8, bytes[1] & 0xff);
        // A range running past the end stops at the end; one starting past it can't be served.
        assertTrue(Loopback.get(port, link[0], "Range: bytes=" + (total - 10) + "-" + (total + 100) + "\r\n").contains("Content-Length: 10"));
        assertTrue(Loopback.get(port, link[0], "Range: bytes=" + total + "-\r\n").startsWith("HTTP/1.0 416"));
        // The last 10 bytes; a suffix longer than the file gives all of it.
        assertTrue(Loopback.get(port, link[0], "Range: bytes=-10\r\n").contains("Content-Range:bytes " + (total - 10) + "-" + (total - 1) + "/" + total));
        assertTrue(Loopback.get(port, link[0], "Range: bytes=-" + (total + 5) + "\r\n").contains("Content-Length: " + total));

        assertTrue(Loopback.get(port, "/get/IPC_none.jpg", "").startsWith("HTTP/1.0 404"));
    }

    @Test
    public void uploadedVoiceClipPlaysAndAnUnplayableOneGoes() throws Exception {
        USBCameraService service = TestHost.startService();
        int port = Loopback.startServer(service);
        // Every clip is reported as one second long with no preparation delay, so the shadow
        // player prepares and plays it whatever its bytes are.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals("OK", body(put(port, new byte[2048])));
        assertTrue(TestHost.waitFor(() -> service.httpServer.voicePlayer != null, 5000));
        assertTrue(TestHost.waitFor(() -> service.httpServer.voicePlayer.isPlaying(), 5000));
        // While playing, the upload sits in the cache directory as one .m4a file.
        assertEquals(1, clips(service));
        // Played to its end: the player and the clip go.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(service.httpServer.voicePlayer == null);
        assertEquals(0, clips(service));

        // A clip no player can play goes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // Without media info, the shadow player can't take the clip; the upload still answers OK,
        // then the file is deleted and no player is kept.
        assertEquals("OK", body(put(port, new byte[2048])));
        assertTrue(TestHost.waitFor(() -> clips(service) == 0, 5000));
        assertTrue(service.httpServer.voicePlayer == null);
    }

    /**
     * Android's media provider fills in each file's size once it is written; the host's leaves it
     * empty. True when every image is a whole JPEG and its size is in.
     */
    private static boolean fillSizes() {
        ContentResolver resolver = TestHost.app().getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Reads the id and file path of every image in the external store.
        try (Cursor cursor = resolver.query(images, new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                byte[] jpeg = Files.readAllBytes(Paths.get(cursor.getString(1)));
                // An image is whole once it ends with the JPEG end marker FF D9; a short or
                // unfinished file returns false, so the caller's poll tries again.
                if (jpeg.length < 2 || (jpeg[jpeg.length - 2] & 0xff) != 0xFF || (jpeg[jpeg.length - 1] & 0xff) != 0xD9) {
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.SIZE, jpeg.length);
                // Writes the real byte count back to that image's row, found by its id.
                resolver.update(ContentUris.withAppendedId(images, cursor.getLong(0)), values, null, null);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int clips(USBCameraService service) {
        return service.getCacheDir().listFiles((dir, name) -> name.endsWith(".m4a")).length;
    }

    /**
     * Headers with a Content-Length equal to the clip's size, then the raw bytes; the answer is
     * read up to 4096 bytes.
     */
    private static String put(int port, byte[] clip) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(("PUT /put_voice HTTP/1.1\r\n" + Loopback.AUTH + "Content-Type: audio/m4a\r\nContent-Length: " + clip.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        request.write(clip);
        return new String(Loopback.exchange(port, request.toByteArray(), 4096), StandardCharsets.UTF_8);
    }
}
