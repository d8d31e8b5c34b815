/*
 * Checks over a loopback socket that, with two cameras plugged, the joined frame served on /video
 * and the size announced for live streams follow each video_output choice. The test binds a free
 * port, stores it as Port, starts the service, plugs two cameras and starts the HTTP server. For
 * each choice it commits the preference, calls applyVideoOutputSettings and reads a frame through
 * frame, which parses the multipart stream by hand with readLine. assertPictureInPicture then
 * samples pixel colours around the inset rectangle the service reports in pipX, pipY and
 * pipHeight.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two stand-in cameras joined in one output, as the MJPEG stream serves it. */
@RunWith(RobolectricTestRunner.class)
public class DualOutputTest extends TestHost {

    @Test
    public void twoCamerasSideBySideUpAndDownAndPictureInPicture() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed before the server
        // starts so the service can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        // commit writes synchronously, so the port is stored before startServer runs below.
        prefs.edit().putString("Port", Integer.toString(port)).commit();
        USBCameraService service = TestHost.startService();
        TestHost.plugTwoCameras(service);
        service.httpServer.startServer();
        // One camera's frame size; each expected joined size below is derived from it.
        int width = service.previewWidth;
        int height = service.previewHeight;
        // video_output as the settings list stores it, and the size of the joined frame.
        int[][] outputs = {{0, 2 * width, height}, {1, width, 2 * height}, {2, width, height}};
        // With a 640x480 preview, choice 0 expects 1280x480 (side by side), choice 1 expects
        // 640x960 (up and down) and choice 2 keeps 640x480 (picture in picture).
        for (int[] output : outputs) {
            // As MainActivity applies the video output options.
            prefs.edit().putString("video_output", Integer.toString(output[0])).commit();
            service.applyVideoOutputSettings();
            // Three parts are read and only the last is kept, so the first two frames sent after
            // connecting are skipped.
            BufferedImage image = frame(port, 3);
            assertEquals(output[1], image.getWidth());
            assertEquals(output[2], image.getHeight());
            // The size the live streams (RTSP, RTMP, SRT) are announced with is the joined frame's.
            assertEquals(output[1], service.httpServer.configWidth);
            assertEquals(output[2], service.httpServer.configHeight);
        }
        // Runs after the loop's last choice, 2, so the stream is in the picture-in-picture layout
        // when its pixels are sampled.
        assertPictureInPicture(service, port);
    }

    /** Picture-in-picture in /video: the second camera's bars, scaled down, start with white where the first camera shows red. */
    static void assertPictureInPicture(USBCameraService service, int port) throws Exception {
        BufferedImage image = frame(port, 3);
        // pipX + 8 samples just inside the inset's left edge, at its vertical middle.
        int x = service.pipX + 8;
        assertTrue(redness(image, x, service.pipY + service.pipHeight / 2) < 60);
        // Either of two points in the first camera's picture must read strongly red: 20 px above
        // the inset, or 20 px from the frame's top.
        assertTrue(Math.max(redness(image, x, service.pipY - 20), redness(image, x, 20)) > 100);
    }

    /** With auto_open_second_camera off, a camera plugged beside an open one stays closed. */
    @Test
    public void secondCameraStaysClosedWithoutAutoOpen() {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("auto_open_second_camera", false).commit();
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        // The first camera must be open before the second is plugged, so the second one meets an
        // already open camera.
        assertTrue(TestHost.waitFor(service::hasAnyCamera, 10000));
        TestHost.plug(TestHost.camera("Cam B"));
        // The condition is never true, so this waits the full 3 s, giving the service time to open
        // the second camera if it were going to.
        TestHost.waitFor(() -> false, 3000);
        assertEquals(1, service.getCameraCount());
    }

    private static int redness(BufferedImage image, int x, int y) {
        // Red minus green of the packed RGB value: pure red (255, 0, 0) gives 255 and white (255,
        // 255, 255) gives 0, so white reads as not red even though its red channel is full.
        int rgb = image.getRGB(x, y);
        return ((rgb >> 16) & 0xff) - ((rgb >> 8) & 0xff);
    }

    /** The n-th JPEG of the MJPEG stream /video. */
    static BufferedImage frame(int port, int n) throws Exception {
        // The socket work runs on another thread so this thread can poll with TestHost.waitFor and
        // fail after 10 s instead of blocking; an IOException completes the future with null.
        CompletableFuture<byte[]> jpeg = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                // An HTTP/1.0 request with fixed Basic credentials; the blank line ends the header
                // block.
                out.write("GET /video HTTP/1.0\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n\r\n".getBytes());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] part = null;
                for (int i = 0; i < n; i++) {
                    int length = -1;
                    // Lines are read until a blank line comes after a Content-Length was seen.
                    // Blank lines before that, such as the response header end or a boundary
                    // separator, are passed over because length is still -1.
                    for (String line = readLine(in); length < 0 || !line.isEmpty(); line = readLine(in)) {
                        if (line.startsWith("Content-Length:")) {
                            // 15 is the length of "Content-Length:", so the trimmed rest is the
                            // part's byte count.
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    part = new byte[length];
                    // Exactly length bytes of JPEG are read, leaving the stream at the next part's
                    // separator, which the next pass's header loop skips.
                    in.readFully(part);
                }
                return part;
            } catch (IOException e) {
                return null;
            }
        });
        assertTrue(TestHost.waitFor(jpeg::isDone, 10000));
        return ImageIO.read(new ByteArrayInputStream(jpeg.get()));
    }

    /**
     * Reads bytes up to '\n' and drops every '\r', so both CRLF and bare LF lines come back
     * without terminators. Each byte becomes one char, which fits ASCII headers. End of stream
     * before '\n' throws, so a stream that closes mid-header ends the read instead of looping.
     */
    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
