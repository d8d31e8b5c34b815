/*
 * Checks how MainActivity reacts to what USBCameraService sends. Each test starts the service,
 * opens the main screen on it, makes the service send a status code, a message or an error, then
 * runs the main looper and reads the views or the latest alert dialog. The view helpers only read;
 * idle has to run after each send so the queued update reaches the screen before the asserts. The
 * expected reaction to each status code is what the assertions state.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The service's status broadcasts update the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest extends TestHost {

    /**
     * Runs every task queued on the main looper, delivering the service's updates before a view is
     * read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The message of the most recent alert dialog, read through its Robolectric shadow.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void lastCameraGoneOtherwiseKeepsTheScreenAndClosesItsDialog() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        // Waits up to ten seconds for the plugged camera to become the primary one before the
        // dialog is shown.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("open").create();
        activity.showDialog(dialog);
        TestHost.unplug(camera);
        // Unplugging the only camera is expected to dismiss the open dialog while the activity
        // keeps running and the UVC prompt shows.
        assertTrue(TestHost.waitFor(() -> !dialog.isShowing(), 10000));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, visibility(activity, R.id.textViewUVCPrompts));
    }

    @Test
    public void recordingStatusesShowTheTimerAndPauseThenReset() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        // Status 0 is expected to show the recording label with the service's own formatted
        // elapsed time, plus the pause button.
        service.sendStatusUpdate(0, -1);
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.textViewRecording));
        assertEquals(service.formatElapsedTime(), text(activity, R.id.textViewRecording));
        assertEquals(View.VISIBLE, activity.recordPauseButton.getVisibility());
        // 3725 seconds is 1 h 2 min 5 s, so status 23 redraws the timer as 01:02:05; only the
        // first eight characters are compared, leaving out any suffix.
        service.recordSeconds = 3725;
        service.sendStatusUpdate(23, -1);
        idle();
        assertEquals("01:02:05", text(activity, R.id.textViewRecording).substring(0, 8));
        // Status 1 hides the label and the pause button and resets the text to zero with its REC
        // suffix.
        service.sendStatusUpdate(1, -1);
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.textViewRecording));
        assertEquals("00:00:00 REC", text(activity, R.id.textViewRecording));
        assertEquals(View.GONE, activity.recordPauseButton.getVisibility());
    }

    @Test
    public void serverStatusesShowThePanelOutsideFullScreenAndClearItOnStop() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        // Outside full screen, status 3 shows the server panel with a client count of zero.
        service.sendStatusUpdate(3, -1);
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.server_content));
        assertEquals(activity.getString(R.string.client, 0), text(activity, R.id.buttonClient));
        service.sendStatusUpdate(6, -1);
        idle();
        assertEquals(activity.getString(R.string.upnp_unable), text(activity, R.id.textViewWan));
        // Status 11 hides the panel and puts the WAN line back to its initial text, replacing what
        // status 6 set.
        service.sendStatusUpdate(11, -1);
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.server_content));
        assertEquals(activity.getString(R.string.upnp_init), text(activity, R.id.textViewWan));
        // In full screen the same status 3 leaves the panel hidden.
        activity.enterFullScreen();
        service.sendStatusUpdate(3, -1);
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.server_content));
    }

    @Test
    public void rtmpStatusesFollowConnectingLiveReconnectingAndIdle() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        // Status 8 shows the connecting text and disables the RTMP button.
        service.sendStatusUpdate(8, -1);
        idle();
        assertEquals(activity.getString(R.string.connecting), text(activity, R.id.textViewRTMP));
        assertEquals(View.VISIBLE, visibility(activity, R.id.textViewRTMP));
        assertFalse(activity.rtmpButton.isEnabled());
        service.sendStatusUpdate(7, -1);
        idle();
        assertEquals(activity.getString(R.string.rtmp_pushing), text(activity, R.id.textViewRTMP));
        // The reconnect callback, called directly with null, changes the label to the reconnecting
        // text.
        service.onLivePrepareReconnect(null);
        idle();
        assertEquals(activity.getString(R.string.reconnecting), text(activity, R.id.textViewRTMP));
        // Status 9 hides the RTMP label.
        service.sendStatusUpdate(9, -1);
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.textViewRTMP));
    }

    @Test
    public void motionStatusesShowTheLabelExceptWhenStopped() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        // The motion label shows for 15 and 17 and hides only for 16.
        service.sendStatusUpdate(15, -1);
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.textViewMotionDetection));
        service.sendStatusUpdate(16, -1);
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.textViewMotionDetection));
        service.sendStatusUpdate(17, -1);
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.textViewMotionDetection));
    }

    @Test
    public void gpsStatusShowsTheServiceText() {
        // Permission and the display_gps_location switch are set before the service starts and
        // before location updates are requested.
        shadowOf(TestHost.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("display_gps_location", true).commit();
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        service.startLocationUpdates();
        idle();
        // No fix has been simulated, so the GPS label shows the waiting text.
        assertEquals(activity.getString(R.string.osd_gps_waiting), text(activity, R.id.textViewGPS));
    }

    @Test
    public void messageStatusesShowDialogs() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        service.sendMessageBroadcast("From the service");
        idle();
        assertEquals("From the service", latestMessage());
        // Kept to show that an empty message opens no dialog: the latest dialog stays the same
        // object.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        service.sendMessageBroadcast("");
        idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        service.sendStatusUpdate(24, -1);
        idle();
        assertEquals(activity.getString(R.string.not_enough_space_warning), latestMessage());
        service.sendStatusUpdate(25, -1);
        idle();
        assertEquals(activity.getString(R.string.record_error_resolution_too_big), latestMessage());
        // An error reported through the static helper opens a dialog whose neutral button offers
        // to reset the camera resolution.
        USBCameraService.reportError(service, "Size refused", "extra");
        idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Size refused", latestMessage());
        assertEquals(activity.getString(R.string.reset_camera_resolution), error.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Status 38 opens the easycap prompt.
        service.sendStatusUpdate(38, -1);
        idle();
        assertEquals(activity.getString(R.string.easycap_prompt), latestMessage());
    }
}
