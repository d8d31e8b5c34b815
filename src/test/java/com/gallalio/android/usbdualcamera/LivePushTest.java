/*
 * Tests live pushing end to end against receivers on loopback. An RTMP push is picked from the
 * button's dialog, reconnects after the receiver drops it, and stays stopped when stopped from the
 * screen during the reconnect wait. An SRT push is checked by its first datagram, and an RTMP
 * destination with nothing listening is checked for its failure report. accept reads the first
 * bytes of each incoming connection on another thread and yields the socket only for an FLV start,
 * so the test can close it later to drop the push. Screen state is read from the RTMP label's text
 * and visibility, and service state from the publisher lists on httpServer.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.BridgeTask;

/** A push picked on the screen goes live, is dropped and comes back, and stopped from the screen while it waits to reconnect stays stopped. */
@RunWith(RobolectricTestRunner.class)
public class LivePushTest extends TestHost {

    private static String label(MainActivity activity) {
        // The RTMP status label's text, compared with string resources to tell pushing from
        // reconnecting.
        return ((TextView) activity.findViewById(R.id.textViewRTMP)).getText().toString();
    }

    /** The push's next connection: accepted, and the first three bytes it sends. */
    private static CompletableFuture<Socket> accept(ServerSocket receiver) {
        // Runs on a pool thread so the test thread can start the push and poll. A 5 s read timeout
        // or any I/O error gives null.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Socket socket = receiver.accept();
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                // The connection counts only if its first three bytes are 'F', 'L', 'V'; && stops
                // reading at the first mismatch, and the result is then null.
                return in.read() == 'F' && in.read() == 'L' && in.read() == 'V' ? socket : null;
            } catch (IOException e) {
                return null;
            }
        });
    }

    @Test
    public void pushGoesLiveComesBackAfterADropAndStopsFromTheScreen() throws Exception {
        try (ServerSocket receiver = new ServerSocket(0)) {
            String url = "rtmp://127.0.0.1:" + receiver.getLocalPort() + "/live/test";
            // The destination list is stored as JSON in the "pref" file before the service starts:
            // one entry whose rtmp_url points at the local receiver.
            TestHost.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    .putString("pref_tmp_addr_list", "[{\"rtmp_url\":\"" + url + "\"}]").commit();
            USBCameraService service = TestHost.startService();
            MainActivity activity = TestHost.openScreen(service);
            TestHost.plug(TestHost.camera("Cam A"));
            // Pushing needs an open camera and an enabled button; the test waits for both before
            // clicking.
            assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && activity.rtmpButton.isEnabled(), 10000));

            // accept is armed before the click so this future takes the push's first connection.
            CompletableFuture<Socket> first = accept(receiver);
            activity.rtmpButton.performClick();
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            // Picks the first entry of the dialog, the destination stored above.
            shadowOf(picker).clickOnItem(0);
            assertTrue(TestHost.waitFor(first::isDone, 10000));
            assertTrue(TestHost.waitFor(() -> activity.getString(R.string.rtmp_pushing).equals(label(activity)), 5000));
            assertTrue(activity.rtmpButton.isEnabled());

            // The receiver drops the connection: reconnecting, and after the delay the push is live again.
            CompletableFuture<Socket> second = accept(receiver);
            // Closing the receiver's end of the first connection is the drop.
            first.get().close();
            assertTrue(TestHost.waitFor(() -> activity.getString(R.string.reconnecting).equals(label(activity)), 10000));
            // Runs the main looper through the reconnect delay, so a reconnect scheduled on it
            // fires without a real wait.
            ShadowLooper.idleMainLooper(BridgeTask.RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
            assertTrue(TestHost.waitFor(second::isDone, 10000));
            // null would mean the reconnect's connection did not start with FLV.
            assertTrue(second.get() != null);
            assertTrue(TestHost.waitFor(() -> activity.getString(R.string.rtmp_pushing).equals(label(activity)), 5000));

            // Dropped again, the screen's stop within the reconnect wait keeps the push stopped.
            CompletableFuture<Socket> third = accept(receiver);
            second.get().close();
            assertTrue(TestHost.waitFor(() -> activity.getString(R.string.reconnecting).equals(label(activity)), 10000));
            activity.rtmpButton.performClick();
            // The stop dialog's negative button stops the push while it waits to reconnect.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(TestHost.waitFor(() -> activity.findViewById(R.id.textViewRTMP).getVisibility() == View.GONE, 5000));
            assertTrue(service.httpServer.rtmpPublishers.isEmpty());
            // Advancing past the delay again would fire a pending reconnect, so the next assertion
            // shows that none connects within 1 s.
            ShadowLooper.idleMainLooper(BridgeTask.RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
            assertFalse(TestHost.waitFor(third::isDone, 1000));
            assertFalse(activity.getString(R.string.rtmp_pushing).equals(label(activity)));
        }
    }

    /** An SRT push goes live and its first video arrives as datagrams. */
    @Test
    public void srtPushGoesLiveAndSendsVideo() throws Exception {
        // A datagram socket on a free loopback port acts as the SRT destination, with a 5 s
        // receive timeout.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            USBCameraService service = TestHost.startService();
            MainActivity activity = TestHost.openScreen(service);
            TestHost.plug(TestHost.camera("Cam A"));
            assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 10000));
            // The SRT push is added straight on the service with an srt URL, without going through
            // the dialog.
            service.addLivePublisher("srt://127.0.0.1:" + receiver.getLocalPort());
            assertTrue(TestHost.waitFor(() -> activity.getString(R.string.rtmp_pushing).equals(label(activity)), 5000));
            CompletableFuture<byte[]> datagram = CompletableFuture.supplyAsync(() -> {
                // Receives one datagram into a 1316-byte buffer; the copy is trimmed to the length
                // that arrived.
                DatagramPacket packet = new DatagramPacket(new byte[1316], 1316);
                try {
                    receiver.receive(packet);
                    return Arrays.copyOf(packet.getData(), packet.getLength());
                } catch (IOException e) {
                    return null;
                }
            });
            assertTrue(TestHost.waitFor(datagram::isDone, 10000));
            // Annex-B: the stream starts with a start code.
            byte[] first = datagram.get();
            // 00 00 01 or 00 00 00 01 passes. && binds tighter than ||, so the four-byte form is
            // the second alternative of the last term.
            assertTrue(first != null && first[0] == 0 && first[1] == 0 && (first[2] == 1 || first[2] == 0 && first[3] == 1));
            // Called with null, after which the SRT publisher list must be empty.
            service.stopPublisher(null);
            assertTrue(service.httpServer.srtPublishers.isEmpty());
        }
    }

    /** A destination that refuses the connection: the failure is reported and nothing stays listed as pushing. */
    @Test
    public void refusedConnectIsReportedAndForgotten() throws Exception {
        // freePort binds and then releases a port, so nothing listens there and the connect is
        // refused.
        int port = Loopback.freePort();
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        String url = "rtmp://127.0.0.1:" + port + "/live/test";
        service.addLivePublisher(url);
        assertTrue(TestHost.waitFor(() -> activity.findViewById(R.id.textViewRTMP).getVisibility() == View.GONE, 5000));
        assertTrue(service.httpServer.rtmpPublishers.isEmpty());
        assertFalse(service.httpServer.hasRtmpOrSrt());
        assertTrue(activity.rtmpButton.isEnabled());
        // The toast must be the failure string with the URL on a second line; the latest toast's
        // text is used as the assertion message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(activity.getString(R.string.rtmp_push_connect_failed) + "\n" + url));
    }
}
