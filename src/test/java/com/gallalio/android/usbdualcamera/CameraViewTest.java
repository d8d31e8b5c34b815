/*
 * Plays TestHost's USB cameras into MainActivity's two TextureViews and checks that frames arrive,
 * that the fps label follows disp_fps, and that the first view's measured shape follows the
 * 640x480 camera and a 90-degree rotation. It also checks that a swap exchanges the cameras only
 * while the service is not busy. Since Robolectric does not draw views, show hands each view a
 * SurfaceTexture and fires its listener, and frames counts frame callbacks on that texture from
 * the moment it is called.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An attached camera's frames show in the first camera view, in its shape, with the fps label. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest extends TestHost {

    /** What the platform does once a TextureView is drawn: it gets a texture and tells its listener. */
    static void show(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The listener is told the view's current width and height, whatever layout has given it
        // so far.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    /** Frames posted to the view's texture from now on (the view drops its listener while hidden). */
    static AtomicInteger frames(TextureView view) {
        AtomicInteger frames = new AtomicInteger();
        // Setting this listener replaces any earlier one on the texture.
        view.getSurfaceTexture().setOnFrameAvailableListener(t -> frames.incrementAndGet());
        return frames;
    }

    @Test
    public void attachedCameraShowsInFirstViewWithFps() {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("disp_fps", true).commit();
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TextureView view = activity.findViewById(R.id.camera_view_0);
        show(view);
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        // The counter is only attached once the view is shown, since the view drops its listener
        // while hidden and would remove the counter.
        assertTrue(TestHost.waitFor(() -> view.isShown() && service.primaryCamera != null, 10000));
        AtomicInteger frames = frames(view);
        assertTrue(TestHost.waitFor(() -> frames.get() > 5, 10000));
        TextView fps = activity.findViewById(R.id.textViewFps1);
        // The label is written after the camera reports its rate, so the test polls for the text
        // rather than reading it right away.
        assertTrue(TestHost.waitFor(() -> fps.getText().toString().contains("FPS"), 5000));
        assertEquals(View.VISIBLE, fps.getVisibility());
        // The 640x480 camera shows 4:3, and upright (3:4) once turned by 90 degrees.
        assertTrue(TestHost.waitFor(() -> Math.abs(ratio(view) - 4 / 3.0) < 0.02, 5000));
        shadowOf(activity).clickMenuItem(R.id.item_rotate_90);
        assertTrue(TestHost.waitFor(() -> Math.abs(ratio(view) - 3 / 4.0) < 0.02, 5000));
    }

    private static double ratio(View view) {
        // A zero measured height gives infinity or NaN, which fails the tolerance check, so the
        // waits keep polling until layout has run.
        return (double) view.getMeasuredWidth() / view.getMeasuredHeight();
    }

    @Test
    public void fpsLabelStaysHiddenWithDispFpsOff() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TextureView view = activity.findViewById(R.id.camera_view_0);
        show(view);
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> view.isShown() && service.primaryCamera != null, 10000));
        AtomicInteger frames = frames(view);
        // Over a second of frames: the camera has reported its rate by now.
        assertTrue(TestHost.waitFor(() -> frames.get() > 40, 10000));
        TextView fps = activity.findViewById(R.id.textViewFps1);
        assertEquals(View.GONE, fps.getVisibility());
        // Empty text as well as GONE shows the label is never filled in with disp_fps off, not
        // merely hidden.
        assertEquals("", fps.getText().toString());
    }

    @Test
    public void secondCameraShowsInSecondViewAndSwapExchangesThemOnlyWhenIdle() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TextureView first = activity.findViewById(R.id.camera_view_0);
        TextureView second = activity.findViewById(R.id.camera_view_1);
        show(first);
        show(second);
        UsbDevice a = TestHost.camera("Cam A");
        UsbDevice b = TestHost.camera("Cam B");
        TestHost.plug(a);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        TestHost.plug(b);
        assertTrue(TestHost.waitFor(() -> second.isShown() && service.secondaryCamera != null, 10000));
        AtomicInteger secondFrames = frames(second);
        assertTrue(TestHost.waitFor(() -> secondFrames.get() > 5, 10000));
        // Cam B takes the secondary slot because Cam A was already primary when it was plugged.
        assertEquals(b, service.secondaryCamera.getUsbDevice());

        // Busy capture (motion detection) refuses the swap.
        service.cameraBusy = true;
        shadowOf(activity).clickMenuItem(R.id.item_swap);
        assertEquals(activity.getString(R.string.cannot_change_size), ShadowToast.getTextOfLatestToast());
        service.cameraBusy = false;

        shadowOf(activity).clickMenuItem(R.id.item_swap);
        // The wait requires both slots to be non-null and to hold the other camera's device.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && b.equals(service.primaryCamera.getUsbDevice())
                && service.secondaryCamera != null && a.equals(service.secondaryCamera.getUsbDevice()), 10000));
        assertTrue(TestHost.waitFor(() -> first.isShown() && second.isShown(), 10000));
        // Fresh counters are attached after the swap, since the views may have been hidden and
        // shown again, dropping the earlier listeners.
        AtomicInteger firstAfter = frames(first);
        AtomicInteger secondAfter = frames(second);
        assertTrue(TestHost.waitFor(() -> firstAfter.get() > 5 && secondAfter.get() > 5, 10000));
    }
}
