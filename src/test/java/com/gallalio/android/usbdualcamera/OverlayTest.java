/*
 * Checks two insets drawn into the served video: the phone's own camera through Camera2, and a
 * screen capture through media projection. Robolectric's camera manager is given a back camera
 * with a 640x480 YUV stream. The allowed capture result is built as a Binder that hands back a
 * proxy IMediaProjection. Each case pulls a JPEG frame from the loopback server and compares a
 * pixel near the inset's corner with the colour the host shadows paint. A second pixel just
 * outside the inset must not have that colour.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.gallalio.android.host.ShadowRepeatingCaptureSession;
import com.gallalio.android.host.ShadowScreenVirtualDisplay;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The camera overlay (the phone's camera through Camera2) and the screen overlay (screen capture). */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest extends TestHost {

    /**
     * Returns a started service with one plugged camera whose open work has finished, so later
     * steps do not overlap it.
     */
    private static USBCameraService serviceWithCamera() {
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        assertTrue(TestHost.workerDone(service));
        return service;
    }

    @Test
    public void cameraOverlayOpensTheBackCameraThroughCamera2() throws Exception {
        // The CAMERA permission is granted first, since the overlay opens the phone's camera.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        // The camera's inset at the bottom right, a quarter of the frame wide.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("camera_overlay_settings", "{\"position\":3,\"size\":50,\"padding\":0}").commit();
        // A back camera with a stream configuration, as a device has.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowBack = Shadow.extract(back);
        // A back-facing lens and a stream map with a single YUV_420_888 output of 640x480.
        shadowBack.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowBack.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        ShadowCameraManager cameras = Shadow.extract(TestHost.app().getSystemService(Context.CAMERA_SERVICE));
        // The camera is registered as "0", the id later asserted on the opened device.
        cameras.addCamera("0", back);
        USBCameraService service = serviceWithCamera();
        MainActivity activity = TestHost.openScreen(service);

        shadowOf(activity).clickMenuItem(R.id.item_camera_overlay);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.sp_camera)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the overlay view is shown before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.internalCameraView.getVisibility());
        // The view's surface is ready: the camera opens into it.
        CameraViewTest.show(activity.internalCameraView);
        // The device opens asynchronously once the surface exists, so its field is polled for up
        // to five seconds.
        assertTrue(TestHost.waitFor(() -> service.cameraDevice != null, 5000));
        assertEquals("0", service.cameraDevice.getId());
        // Opening the overlay stores a non-null camera2key preference.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(TestHost.app()).getString("camera_overlay_camera2key", null));
        BufferedImage frame = DualOutputTest.frame(Loopback.startServer(service), 30);
        int width = frame.getWidth(), height = frame.getHeight();
        // The probe 16 pixels in from the bottom-right corner must show the shadow's colour. For a
        // 640x480 frame the probes are (624, 464) inside a quarter-width inset spanning x 480 to
        // 639, and (464, 464) just left of it.
        assertTrue(shows(frame, width - 16, height - 16, ShadowRepeatingCaptureSession.COLOUR));
        assertFalse(shows(frame, width * 3 / 4 - 16, height - 16, ShadowRepeatingCaptureSession.COLOUR));
        // closeCamera2 releases the device so it does not outlive the test.
        service.closeCamera2();
    }

    @Test
    public void screenOverlayStartsAfterTheCapturePermissionAndACancelKeepsTheCameraKey() throws Exception {
        // RECORD_AUDIO is granted alongside CAMERA before the screen overlay is tried.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The screen's inset at the top right, upright: a quarter of the frame's height wide.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("screen_overlay_settings", "{\"position\":1,\"size\":50,\"padding\":0}").commit();
        USBCameraService service = serviceWithCamera();
        MainActivity activity = TestHost.openScreen(service);
        CameraViewTest.show(activity.internalScreenView);
        // The key is set by hand so the cancel below can show it is left untouched.
        service.cameraOverlayKey = "0";

        shadowOf(activity).clickMenuItem(R.id.item_screen_overlay);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CompoundButton) dialog.findViewById(R.id.sw_screen)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The capture prompt is started with request code 30.
        assertEquals(30, capture.requestCode);

        // Cancelled: the screen view goes, the camera overlay keeps its key.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.internalScreenView.getVisibility());
        assertEquals("0", service.cameraOverlayKey);

        // Allowed: the capture starts and the overlay draws the screen.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, grantedCapture());
        assertTrue(service.screenCaptureActive);
        assertNotNull(service.rendererHolder);
        assertEquals(View.VISIBLE, activity.internalScreenView.getVisibility());
        // The service runs in the foreground with the types its manifest entry declares, and no other.
        int declared = TestHost.app().getPackageManager().getServiceInfo(new ComponentName(TestHost.app(), USBCameraService.class), 0).getForegroundServiceType();
        int asked = service.getForegroundServiceType();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, asked & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // The media projection bit must be among the types asked for. Clearing the declared bits
        // from the asked value must leave 0. For example, declared CAMERA | MEDIA_PROJECTION and
        // asked MEDIA_PROJECTION gives 0, while any undeclared bit would remain.
        assertEquals(0, asked & ~declared);
        BufferedImage frame = DualOutputTest.frame(Loopback.startServer(service), 30);
        int width = frame.getWidth();
        // The inset is a quarter of the frame's height wide, less than a quarter of the width for
        // a landscape frame, so a probe at three quarters of the width minus 16 lies outside it.
        assertTrue(shows(frame, width - 16, 16, ShadowScreenVirtualDisplay.COLOUR));
        assertFalse(shows(frame, width * 3 / 4 - 16, 16, ShadowScreenVirtualDisplay.COLOUR));
        // releaseScreenCapture ends the capture started above.
        service.releaseScreenCapture();
    }

    /** The frame's pixel at (x, y) has the colour, near enough for a JPEG. */
    private static boolean shows(BufferedImage frame, int x, int y, int colour) {
        int rgb = frame.getRGB(x, y);
        // Each channel must be within 47 of the target's channel, a margin for JPEG compression
        // error.
        return Math.abs(Color.red(rgb) - Color.red(colour)) < 48 && Math.abs(Color.green(rgb) - Color.green(colour)) < 48
                && Math.abs(Color.blue(rgb) - Color.blue(colour)) < 48;
    }

    /** What the system's capture prompt returns when allowed: the projection's binder. */
    private static android.content.Intent grantedCapture() {
        Class<?> type;
        try {
            // The interface is hidden from the public API, so it is loaded by name; if it is
            // missing, the test fails with an AssertionError.
            type = Class.forName("android.media.projection.IMediaProjection");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The proxy and the binder refer to each other, so a one-element array lets the handler
        // return a binder that is created after the proxy.
        Binder[] binder = new Binder[1];
        // asBinder returns the binder; any other method returning boolean gets true, any returning
        // int gets 0, and the rest get null.
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (method.getName().equals("asBinder")) return binder[0];
            if (result == boolean.class) return true;
            if (result == int.class) return 0;
            return null;
        });
        binder[0] = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning the proxy for any descriptor means code that turns the binder back
                // into the interface gets the proxy within the process.
                return (IInterface) projection;
            }
        };
        Bundle extras = new Bundle();
        // The binder goes in under the projection extra's key, in a Bundle set on an intent that
        // has no action.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder[0]);
        return new android.content.Intent().putExtras(extras);
    }
}
