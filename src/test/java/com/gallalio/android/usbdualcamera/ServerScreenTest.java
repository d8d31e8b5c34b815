/*
 * Walks the main screen's server controls in order on one service with one camera. It covers the
 * server button's confirmation dialog, the RTSP box, the share list and connect dialog, the box
 * again, and the clients dialog closing when the server stops. Both ports are stored in
 * preferences before the service starts, so the expected URLs can name them. The UPnP manager's
 * external address and port mapping are set directly, so a router URL appears without any gateway.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server's buttons on the main screen and the RTSP box. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreenTest extends TestHost {

    @Test
    public void serverButtonShareListClientsAndRtspBox() throws Exception {
        int port = Loopback.freePort();
        int rtspPort = Loopback.freePort();
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("Port", Integer.toString(port))
                .putString("RtspPort", Integer.toString(rtspPort)).commit();
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 10000));
        // On mobile data the server button asks first.
        activity.findViewById(R.id.floating_action_server).performClick();
        // The server starts only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> service.httpServer.serverStarted, 5000));

        // The box starts RTSP; the share list names its URLs, the router's mapped RTSP port too.
        activity.findViewById(R.id.checkBoxRtspServer).performClick();
        assertTrue(TestHost.waitFor(() -> service.httpServer.rtspStreamer.isRunning(), 5000));
        // Set by hand to what a finished mapping would leave: an external host and the RTSP port
        // mapped to 18554.
        service.httpServer.upnpManager.externalAddress = "wan.example";
        service.httpServer.upnpManager.portMappings.put(rtspPort, 18554);
        activity.findViewById(R.id.buttonQRCode).performClick();
        // The share dialog's items, one entry per URL.
        List<CharSequence> urls = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertTrue(urls.toString(), urls.stream().anyMatch(url -> url.toString().matches("rtsp://[^/]+:" + rtspPort + "/live")));
        // The router entry uses the mapped port 18554 rather than the local one, with a label
        // before ": ".
        assertTrue(urls.toString(), urls.stream().anyMatch(url -> url.toString().endsWith(": rtsp://wan.example:18554/live")));
        // No entry may start with "://", which would mean an empty scheme.
        assertTrue(urls.stream().noneMatch(url -> url.toString().startsWith("://")));
        assertTrue(urls.stream().anyMatch(url -> url.toString().contains("http://") && url.toString().endsWith(":" + port)));

        // Connect names each stream's URL.
        activity.findViewById(R.id.buttonConnect).performClick();
        String connect = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The connect message names the RTSP URL, and both HTTP streams on the HTTP port: /video
        // and /live.flv.
        assertTrue(connect, connect.contains("RTSP: rtsp://") && connect.contains(":" + port + "/video") && connect.contains(":" + port + "/live.flv"));

        // The box again stops RTSP.
        activity.findViewById(R.id.checkBoxRtspServer).performClick();
        assertTrue(TestHost.waitFor(() -> !service.httpServer.rtspStreamer.isRunning(), 5000));

        // The clients dialog closes when the server button stops the server.
        activity.findViewById(R.id.buttonClient).performClick();
        // Kept so its state can be checked once the server stops; stopping the server has to
        // dismiss it.
        AlertDialog clients = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(clients.isShowing());
        activity.findViewById(R.id.floating_action_server).performClick();
        assertTrue(TestHost.waitFor(() -> !service.httpServer.serverStarted, 5000));
        assertFalse(clients.isShowing());
    }
}
