package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;

import androidx.preference.PreferenceManager;

import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.WatermarkOverlay;

/** The text overlay (date and time on its background, the GPS fix) and the watermark picture on the streamed frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoOverlayTest extends TestHost {

    @Test
    public void dateTimeAndWatermarkShowOnStreamedFrames() throws Exception {
        // A red picture as the watermark, top right; the date and time on blue, bottom left.
        Bitmap logo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(PicturePickerPreference.getLogoFile(TestHost.app()))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putBoolean("watermark_overlay", true).putString("watermark_position", "1")
                .putBoolean("display_timestamp", true).putInt("background_color", Color.BLUE).putString("text_position", "2").commit();
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 40000));
        int port = Loopback.startServer(service);

        BufferedImage image = overlaidFrame(port);
        int width = image.getWidth();
        // The white bar at the bottom left is blue under the text's background; the black bar at the top right is red.
        assertTrue(bluePixels(image) > 1000);
        // At the default size the text is one line a few percent of the frame high: white letters on blue, no blue above.
        assertTrue(pixels(image, rgb -> Math.min(rgb & 0xff, (rgb >> 16) & 0xff) > 200) > 100);
        assertTrue(blueness(image, 10, image.getHeight() - 60) < 50);
        assertTrue(redness(image, width - 20, 20) > 100);
    }

    /** A logo photo that its EXIF tag turns a quarter fits the watermark's box once turned. */
    @Test
    public void turnedLogoFitsItsBox() throws Exception {
        File logoFile = PicturePickerPreference.getLogoFile(TestHost.app());
        try (OutputStream out = new FileOutputStream(logoFile)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(logoFile.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap logo = new WatermarkOverlay(TestHost.startService()).loadScaledBitmap(400, 200);
        assertEquals(100, logo.getWidth());
        assertEquals(200, logo.getHeight());
    }

    /** The custom text at the top right stays on one line, its last word too. */
    @Test
    public void customTextStaysOnOneLine() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("text_custom", "Weir 4 upstream").putString("text_position", "1").commit();
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 40000));
        DualOutputTest.frame(Loopback.startServer(service), 10);
        assertTrue(TestHost.waitFor(() -> service.bottomLayout != null, 10000));
        assertEquals(1, service.bottomLayout.getLineCount());
    }

    /** The two cameras' joined output keeps its own overlay, redrawn while it streams. */
    @Test
    public void joinedOutputShowsItsOverlay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putBoolean("display_timestamp", true).putInt("background_color", Color.BLUE).putString("text_position", "2").commit();
        USBCameraService service = TestHost.startService();
        TestHost.plugTwoCameras(service);
        int port = Loopback.startServer(service);

        BufferedImage image = overlaidFrame(port);
        assertTrue(bluePixels(image) > 1000);
    }

    /** The GPS provider's fix shows in the overlay text as position, speed and altitude. */
    @Test
    public void gpsFixShowsPositionSpeedAndAltitude() {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putBoolean("display_gps_location", true).putBoolean("display_speed", true).commit();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        // Once a camera is open the app asks the GPS provider for updates.
        assertTrue(TestHost.waitFor(() -> service.getString(R.string.osd_gps_waiting).equals(service.gpsStatusText), 40000));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setSpeed(10f);
        fix.setMslAltitudeMeters(519.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestHost.waitFor(() -> service.gpsStatusText.endsWith(" m"), 5000);
        assertEquals(service.getString(R.string.osd_location, 48.137, 11.575) + "\n36.0 km/h 520 m", service.gpsStatusText);
    }

    /** A streamed frame once the text is drawn, which the first time takes a while. */
    static BufferedImage overlaidFrame(int port) throws Exception {
        BufferedImage image = DualOutputTest.frame(port, 10);
        for (long end = System.currentTimeMillis() + 10000; bluePixels(image) <= 1000 && System.currentTimeMillis() < end; ) {
            image = DualOutputTest.frame(port, 10);
        }
        return image;
    }

    /** Blue pixels in the bottom left corner, where the text's background goes. */
    static int bluePixels(BufferedImage image) {
        return pixels(image, rgb -> (rgb & 0xff) - ((rgb >> 16) & 0xff) > 100);
    }

    /** Pixels of the bottom left corner that the test takes. */
    private static int pixels(BufferedImage image, IntPredicate test) {
        int count = 0;
        for (int y = image.getHeight() - 40; y < image.getHeight() - 10; y++) {
            for (int x = 0; x < 100; x++) {
                count += test.test(image.getRGB(x, y)) ? 1 : 0;
            }
        }
        return count;
    }

    private static int redness(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        return ((rgb >> 16) & 0xff) - ((rgb >> 8) & 0xff);
    }

    private static int blueness(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        return (rgb & 0xff) - ((rgb >> 16) & 0xff);
    }
}
