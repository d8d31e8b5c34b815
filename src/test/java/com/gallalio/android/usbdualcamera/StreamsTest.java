/*
 * Starts the service's HTTP server on a loopback port and reads raw responses for the snapshot,
 * MJPEG, FLV and Opus paths, first with no camera, then after restarting the server with a camera
 * plugged. Each response is split at its first blank line and its body checked by the leading
 * bytes of its format.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a player reads from /video, /snapshot.jpg, /live.flv and /audio.opus. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest extends TestHost {

    /**
     * Builds a raw HTTP/1.1 GET with the Loopback.AUTH text and an empty line, and hands it with
     * limit to Loopback.exchange.
     */
    static byte[] get(int port, String path, int limit) throws Exception {
        return Loopback.exchange(port, ("GET " + path + " HTTP/1.1\r\n" + Loopback.AUTH + "\r\n").getBytes(StandardCharsets.UTF_8), limit);
    }

    /** The body after the header. */
    static byte[] body(byte[] answer) {
        // ISO-8859-1 maps each byte to one char and back, so binary bodies survive; the body
        // starts four chars after the first CRLFCRLF.
        String text = new String(answer, StandardCharsets.ISO_8859_1);
        return text.substring(text.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void snapshotMjpegFlvAndOpus() throws Exception {
        USBCameraService service = TestHost.startService();
        int port = Loopback.startServer(service);
        // No camera: no frame will come.
        assertTrue(new String(get(port, "/snapshot.jpg", 4096), StandardCharsets.ISO_8859_1).startsWith("HTTP/1.0 404"));

        // Stopped here and started again once the camera is plugged.
        service.httpServer.stopServer();

        // The server started with a camera and its audio.
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 10000));
        service.httpServer.startServer();
        assertEquals(service.previewWidth, ImageIO.read(new ByteArrayInputStream(body(get(port, "/snapshot.jpg", 1 << 22)))).getWidth());
        String mjpeg = new String(get(port, "/video", 200000), StandardCharsets.ISO_8859_1);
        assertTrue(mjpeg.contains("multipart/x-mixed-replace") && mjpeg.contains("Content-Type: image/jpeg"));

        // FLV: the header, then an AVC sequence header and a key frame in its first 100 kB.
        byte[] flv = body(get(port, "/live.flv", 100000));
        assertEquals("FLV", new String(flv, 0, 3, StandardCharsets.ISO_8859_1));
        boolean sequenceHeader = false;
        boolean keyFrame = false;
        // Tags start at 13, after the 9-byte header and a 4-byte previous-tag size; each tag is 11
        // header bytes, its data, then 4 size bytes. The bound keeps the bytes at at+11 and at+12
        // inside the array.
        for (int at = 13; at + 11 + 2 <= flv.length; at += 11 + tagSize(flv, at) + 4) {
            if (flv[at] == 9) {
                // In a video tag (type 9), 0x17 marks an AVC key frame; the next byte is 0 for the
                // sequence header, 1 for a NAL unit.
                sequenceHeader |= (flv[at + 11] & 0xff) == 0x17 && flv[at + 12] == 0;
                keyFrame |= (flv[at + 11] & 0xff) == 0x17 && flv[at + 12] == 1;
            }
        }
        assertTrue(sequenceHeader && keyFrame);

        String opus = new String(body(get(port, "/audio.opus", 8192)), StandardCharsets.ISO_8859_1);
        assertTrue(opus.startsWith("OggS") && opus.contains("OpusHead"));
    }

    /**
     * The tag's 24-bit big-endian data size: bytes 00 01 02 give 258.
     */
    private static int tagSize(byte[] flv, int at) {
        return ((flv[at + 1] & 0xff) << 16) | ((flv[at + 2] & 0xff) << 8) | (flv[at + 3] & 0xff);
    }
}
