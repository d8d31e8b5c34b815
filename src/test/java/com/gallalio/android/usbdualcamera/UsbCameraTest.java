/*
 * Drives the USB camera life cycle through plugged devices and attach and detach broadcasts. It
 * checks opening, streaming, closing, refusal by ids, and the screen closing on the last
 * disconnect. The last test builds a camera directly and feeds it size JSON without any device.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gallalio.android.USBVideo.UVCCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A stand-in camera attached is opened and streams; detached, it is closed. */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest extends TestHost {

    @Test
    public void attachedCameraOpensAndStreamsAndDetachCloses() {
        USBCameraService service = TestHost.startService();
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        // The camera is first opened, then streaming: `previewWidth` turns positive only once a
        // picture size is known.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        assertTrue(TestHost.waitFor(() -> service.previewWidth > 0, 10000));
        TestHost.unplug(camera);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera == null, 10000));
    }

    /** A capture device the app refuses by its ids stays closed, and the screen says why (status 38). */
    @Test
    public void refusedCameraStaysClosedAndTheScreenPrompts() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        // The device has only video class 14 with these ids, so no microphone interface is
        // involved in the refusal.
        TestHost.plug(TestHost.device("USB2.0 Grabber", 0x1B71, 0x3002, 14));
        String prompt = activity.getString(R.string.easycap_prompt);
        // The latest dialog's message is compared with the prompt text. Until a dialog appears,
        // the check keeps returning false.
        assertTrue(TestHost.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && prompt.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }, 10000));
        // The assertions require that neither a primary camera nor any other camera is held after
        // the refusal.
        assertNull(service.primaryCamera);
        assertFalse(service.hasAnyCamera());
    }

    /**
     * Status 22 goes out when the last camera is gone; the screen then closes only with
     * exit_after_disconnect, and not while another camera is still open.
     */
    @Test
    public void lastCameraGoneClosesTheScreenWithExitAfterDisconnect() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        UsbDevice first = TestHost.camera("Cam A");
        TestHost.plug(first);
        assertTrue(TestHost.waitFor(service::hasAnyCamera, 10000));
        TestHost.unplug(first);
        assertTrue(TestHost.waitFor(() -> !service.hasAnyCamera(), 10000));
        // The condition never holds; the 500 ms of looper time lets a pending close run before
        // `isFinishing` is checked.
        TestHost.waitFor(() -> false, 500);
        assertFalse(activity.isFinishing());

        // The setting is stored only after the first round, so that round checks that the screen
        // stays open without it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("exit_after_disconnect", true).commit();
        UsbDevice left = TestHost.camera("Cam B");
        UsbDevice right = TestHost.camera("Cam C");
        TestHost.plug(left);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        TestHost.plug(right);
        // Both cameras get a longer wait, since the second opens after the first.
        assertTrue(TestHost.waitFor(service::hasBothCameras, 15000));
        TestHost.unplug(left);
        // With one camera left, the screen must stay open even though exit_after_disconnect is on.
        assertTrue(TestHost.waitFor(() -> service.getCameraCount() == 1, 10000));
        TestHost.waitFor(() -> false, 500);
        assertFalse(activity.isFinishing());
        TestHost.unplug(right);
        assertTrue(TestHost.waitFor(activity::isFinishing, 10000));
    }

    /** A camera that flags no size as its default keeps all its formats for picking a size later. */
    @Test
    public void cameraWithoutDefaultSizeKeepsItsFormats() {
        // The JSON's only size has frameIndex 1 while defaultFrameIndex is 0, so no size is the
        // default.
        UVCCamera camera = new UVCCamera(TestHost.app());
        camera.supportedSizeJson = "{\"formats\":[{\"formatFourcc\":" + UVCCamera.mjpegFourcc + ",\"interlaced\":false,"
                + "\"defaultFrameIndex\":0,\"bStillCaptureMethod\":0,\"sizes\":[{\"frameIndex\":1,\"width\":640,"
                + "\"height\":480,\"interval\":333333,\"minInterval\":333333,\"intervals\":[333333]}]}]}";
        assertNull(camera.getDefaultSize());
        // The sizes are still kept, listed under the MJPEG FourCC key.
        assertNotNull(camera.getSizesByFormat().get(UVCCamera.mjpegFourcc));
        camera.release();
    }
}
