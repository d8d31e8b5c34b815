/*
 * Opens the video output options and video overlay screens from the main menu and hands their
 * results back to the main activity by hand, because Robolectric records a started activity
 * instead of running it. Each case builds the requested activity from the recorded intent, changes
 * preferences directly where a user would use the screen's controls, taps OK, passes the result
 * code and intent to receiveResult and tears the controller down. The checks then read the
 * service's fields, the stored preferences, or frames served over the loopback server.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import unnamed.CameraRecorder;

/** The video output options and the video overlay screens, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class OutputOptionsTest extends TestHost {

    /** Picture-in-picture picked and OK: the screen swaps its views and /video serves the two cameras joined. */
    @Test
    public void okJoinsTheTwoCamerasInVideo() throws Exception {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plugTwoCameras(service);
        int port = Loopback.startServer(service);
        shadowOf(activity).clickMenuItem(R.id.item_vo);
        // The recorded request holds the intent the menu click started; building the screen from
        // it gives the screen the same extras.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<VideoOutputOptionsActivity> controller = Robolectric.buildActivity(VideoOutputOptionsActivity.class, request.intent).setup();
        // Until picture-in-picture is picked, its quality can't be set.
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().getFragments().get(0);
        assertFalse(options.findPreference("pip_quality").isEnabled());
        // "2" is written straight to the preferences, in place of picking picture-in-picture in
        // the list.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("video_output", "2").commit();
        controller.get().findViewById(R.id.buttonOk).performClick();
        // receiveResult matches the request by its intent and delivers the screen's own result
        // code and data to the main activity.
        shadowOf(activity).receiveResult(request.intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        controller.pause().stop().destroy();
        DualOutputTest.assertPictureInPicture(service, port);
    }

    @Test
    public void refusedOutputChangeRestoresTheOpeningPadding() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        // These are the opening values the screen sees: picture-in-picture output with padding 24.
        prefs.edit().putString("video_output", "2").putInt("pip_padding", 24).commit();
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        shadowOf(activity).clickMenuItem(R.id.item_vo);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<VideoOutputOptionsActivity> controller = Robolectric.buildActivity(VideoOutputOptionsActivity.class, request.intent).setup();
        // The padding changes to 40 while the screen is open, before OK.
        prefs.edit().putInt("pip_padding", 40).commit();
        controller.get().findViewById(R.id.buttonOk).performClick();
        Intent data = shadowOf(controller.get()).getResultIntent();
        controller.pause().stop().destroy();

        // A recording is running: the change is refused and the opening values come back.
        CameraRecorder recorder = service.recorder;
        // A fresh recorder with its recording flag set makes the service report a running
        // recording while the result is handled. The original recorder is put back right after, so
        // the rest of the test runs with it.
        service.recorder = new CameraRecorder(service);
        service.recorder.recording = true;
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        service.recorder = recorder;
        // The refused change must bring 24 back; the default 16 applies only if the key were gone,
        // and would fail the assert.
        assertEquals(24, prefs.getInt("pip_padding", 16));
    }

    /** The date and time on blue, bottom left, turned on and then off again: the streamed frame shows it, then not. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayScreenOkReloadsTheOverlaySettings() throws Exception {
        // Blue background and text_position "2" are stored before the service starts.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putInt("background_color", Color.BLUE).putString("text_position", "2").commit();
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        // Waiting for previewWidth > 0 ensures frames have a size before the server begins serving
        // them.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 40000));
        int port = Loopback.startServer(service);
        MainActivity activity = TestHost.openScreen(service);
        assertFalse(service.showDateTime);
        overlayScreen(activity, true);
        assertTrue(service.showDateTime);
        // With the date and time on, the overlaid frame must hold more than 1000 blue pixels;
        // after it is turned off, a served frame must hold none at all.
        assertTrue(VideoOverlayTest.bluePixels(VideoOverlayTest.overlaidFrame(port)) > 1000);
        overlayScreen(activity, false);
        assertEquals(0, VideoOverlayTest.bluePixels(DualOutputTest.frame(port, 10)));
    }

    /** Opens the overlay screen from the menu, sets the date and time on or off and taps OK. */
    private static void overlayScreen(MainActivity activity, boolean dateTime) {
        // Checking isFinishing confirms that OK closed the screen before its result is handed
        // back.
        shadowOf(activity).clickMenuItem(R.id.item_video_overlay);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<VideoOverlayActivity> controller = Robolectric.buildActivity(VideoOverlayActivity.class, request.intent).setup();
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("display_timestamp", dateTime).commit();
        controller.get().findViewById(R.id.buttonOk).performClick();
        assertTrue(controller.get().isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        controller.pause().stop().destroy();
    }
}
