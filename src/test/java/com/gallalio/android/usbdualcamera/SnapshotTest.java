package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import android.media.ExifInterface;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The snapshot FAB saves one JPEG per open camera, with the location in EXIF. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest extends TestHost {

    @Test
    public void snapshotFabSavesOneJpegPerCameraWithLocation() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putBoolean("recording_separately", true).putBoolean("exif_location", true).commit();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Targeting Android 9 the snapshots are files in the save folder (ExifInterface on a MediaStore descriptor needs
        // descriptor calls the host lacks).
        int targetSdk = TestHost.app().getApplicationInfo().targetSdkVersion;
        TestHost.app().getApplicationInfo().targetSdkVersion = 28;
        // The phone's clock is five hours ahead of UTC, the time that EXIF's GPS stamps are in.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        USBCameraService service = TestHost.startService();
        try {
            MainActivity activity = TestHost.openScreen(service);
            TestHost.plugTwoCameras(service);
            // The app asks for location updates once a camera is open; its first fix is the last known one.
            assertTrue(TestHost.waitFor(() -> service.locationListener.lastLocation != null, 40000));

            activity.findViewById(R.id.floating_action_snapshot).performClick();
            // Each JPEG is written, then its EXIF.
            assertTrue(TestHost.waitFor(() -> jpegs().size() == 2 && jpegs().stream().allMatch(jpeg -> latLong(jpeg) != null), 40000));
            for (byte[] jpeg : jpegs()) {
                assertEquals(48.137, latLong(jpeg)[0], 1e-4);
                assertEquals(11.575, latLong(jpeg)[1], 1e-4);
                ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
                Date stamp = utc.parse(exif.getAttribute("GPSDateStamp") + " " + exif.getAttribute("GPSTimeStamp"));
                assertEquals(System.currentTimeMillis(), stamp.getTime(), 120000);
            }
        } finally {
            TestHost.app().getApplicationInfo().targetSdkVersion = targetSdk;
            TimeZone.setDefault(zone);
        }
    }

    private static float[] latLong(byte[] jpeg) {
        float[] latLong = new float[2];
        try {
            return new ExifInterface(new ByteArrayInputStream(jpeg)).getLatLong(latLong) ? latLong : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The JPEG files in the save folder. */
    private static List<byte[]> jpegs() {
        List<byte[]> found = new ArrayList<>();
        File[] files = new File(SettingsActivity.SAVE_DIR_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
        try {
            for (File file : files == null ? new File[0] : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (bytes.length > 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8) {
                    found.add(bytes);
                }
            }
        } catch (IOException e) {
            return new ArrayList<>();
        }
        return found;
    }
}
