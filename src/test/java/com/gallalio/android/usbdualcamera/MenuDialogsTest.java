/*
 * Drives the main screen's menu against a running service and plugged test cameras under
 * Robolectric, and checks that each menu action reaches the camera objects the service holds. Each
 * test starts the service, opens the screen bound to it, plugs one or two cameras and then waits
 * on the service's primaryCamera (and secondaryCamera) fields, because the cameras open off the
 * test thread. The flip test reads JPEG snapshots from the loopback server to see the mirroring in
 * the pixels. The device-info test reads the text the copy button left on the clipboard.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The menu's image size, adjust, flip/rotate and other items. */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest extends TestHost {

    @Test
    public void adjustedSettingsComeBackAtTheNextOpen() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        // The camera opens asynchronously after the plug, so the field is polled for up to ten
        // seconds; asserting the result makes a timeout fail the test instead of carrying on with
        // a null camera.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        shadowOf(activity).clickMenuItem(R.id.item_adjust);
        SeekBar brightness = activity.findViewById(R.id.seekBarBrightness);
        brightness.setProgress(33);
        // Moving the seek bar alone applies the value: it is read back from the camera before the
        // adjust dialog is closed.
        assertEquals(33, service.primaryCamera.getBrightness());
        activity.findViewById(R.id.buttonClose).performClick();

        // Unplugging and replugging the same UsbDevice gives a new open; the wait passes only when
        // that new camera again reports brightness 33, so the setting must outlive the camera
        // object that was closed.
        TestHost.unplug(camera);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera == null, 10000));
        TestHost.plug(camera);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.primaryCamera.getBrightness() == 33, 10000));
    }

    @Test
    public void imageSizeWithTwoCamerasReopensBothAtThePick() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plugTwoCameras(service);
        shadowOf(activity).clickMenuItem(R.id.item_image_size);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sizes = dialog.findViewById(R.id.sp_resolutions);
        int pick = -1;
        // Finds the list position of the "1280x720" entry by comparing strings; if the entry
        // occurs twice the last position wins.
        for (int i = 0; i < sizes.getCount(); i++) {
            if ("1280x720".equals(sizes.getItemAtPosition(i))) pick = i;
        }
        // pick stays -1 when no entry matches, and this assert stops the test before setSelection
        // could get a bad index.
        assertTrue(pick >= 0);
        sizes.setSelection(pick);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both cameras must reopen at the pick, so width is checked on the primary and height on
        // the secondary, with 15 seconds allowed for the two reopens.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.secondaryCamera != null
                && service.primaryCamera.getCurrentSize().width == 1280 && service.secondaryCamera.getCurrentSize().height == 720, 15000));
    }

    /** Flip x mirrors the frames the camera delivers; during motion detection no flip or rotate item is enabled. */
    @Test
    public void flipXMirrorsTheFramesAndEveryFlipAndRotateItemIsDisabledDuringMotionDetection() throws Exception {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        // The open ends by stopping motion detection: after that, it starts.
        assertTrue(TestHost.workerDone(service));
        // The busy flag is read when the menu is prepared; it is set back to false below so the
        // later flip click is not disabled.
        service.cameraBusy = true;
        // A menu of its own, which no status broadcast re-creates meanwhile.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.camera_view_0)).getMenu();
        // Creating and then preparing the menu by hand is the order the framework uses: items
        // exist first, then their enabled state is set.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int id : new int[] {R.id.item_flip_x, R.id.item_flip_y, R.id.item_flip_reset, R.id.item_rotate_none,
                R.id.item_rotate_90, R.id.item_rotate_180, R.id.item_rotate_270}) {
            assertFalse(menu.findItem(id).isEnabled());
        }
        service.cameraBusy = false;

        // The colour bars run from white at the left to black at the right; mirrored, black is at the left.
        int port = Loopback.startServer(service);
        // Before the flip the left column must be more than 1.5 times as bright as the right;
        // after it the ratio must drop below 0.67, about 1/1.5, and the wait allows five seconds
        // for later frames to show the flip.
        assertTrue(leftOverRight(port) > 1.5);
        shadowOf(activity).clickMenuItem(R.id.item_flip_x);
        assertTrue(TestHost.waitFor(() -> leftOverRight(port) < 0.67, 5000));
    }

    /** The brightness of the server's snapshot in its leftmost column over that in its rightmost. */
    private static double leftOverRight(int port) {
        // Fetches /snapshot.jpg with a cap of 1 << 22 = 4194304 bytes and decodes it. Any failure
        // becomes an AssertionError, which is unchecked, so the helper declares no exceptions and
        // can be called inside the waitFor condition.
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(StreamsTest.body(StreamsTest.get(port, "/snapshot.jpg", 1 << 22))));
            double left = 0, right = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                // getRGB & 0xff keeps only the blue byte. Columns 2 and width - 3 are the third
                // from each edge, for example 2 and 637 in a 640-wide frame.
                left += image.getRGB(2, y) & 0xff;
                right += image.getRGB(image.getWidth() - 3, y) & 0xff;
            }
            // A right column summing to 0 gives Infinity, which still counts as left over right.
            return left / right;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deviceInfosCopyTheDeviceTreeAndSafelyEjectClosesTheCamera() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        assertTrue(TestHost.workerDone(service));
        shadowOf(activity).clickMenuItem(R.id.item_device_infos);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the main-thread tasks the neutral button queued before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must begin with the device's name followed by 1234:5678.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(camera.getDeviceName() + " 1234:5678"));

        // The eject item must close the camera, which shows as primaryCamera going back to null.
        shadowOf(activity).clickMenuItem(R.id.item_safely_eject);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera == null, 10000));
    }
}
