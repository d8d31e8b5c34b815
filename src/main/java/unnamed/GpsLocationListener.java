/*
 * Turns location updates into a status text on USBCameraService and asks the service to refresh it
 * through sendStatusUpdate(26, -1). Each fix is kept in lastLocation and formatted according to
 * the service's displayGps and mShowSpeed settings. When neither of those nor exifLocation is on,
 * the listener unregisters itself. Provider and status callbacks replace the text with the
 * osd_no_gps or osd_gps_waiting string.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.Locale;

public final class GpsLocationListener implements LocationListener {
    public Location lastLocation;

    public final USBCameraService service;

    public GpsLocationListener(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final void onLocationChanged(Location location) {
        lastLocation = location;
        // lastLocation is set before this check, so the fix that triggers unregistering is still
        // kept.
        if (!service.displayGps && !service.mShowSpeed && !service.exifLocation) {
            service.locationManager.removeUpdates(this);
            return;
        }
        StringBuilder s = new StringBuilder(128);
        if (service.displayGps) {
            s.append(service.getString(R.string.osd_location, location.getLatitude(), location.getLongitude()));
            s.append("\n");
        }
        if (service.mShowSpeed) {
            if (service.speedUnit) {
                // For example, 10 m/s becomes 36.0 km/h.
                s.append(String.format(Locale.US, "%.1f km/h", location.getSpeed() * 3.6f)); // M/S -> KM/H
            } else {
                // For example, 10 m/s becomes 22.4 mph.
                s.append(String.format(Locale.US, "%.1f mph", location.getSpeed() * 2.2369363f)); // M/S -> MPH
            }
            // Altitude above mean sea level is added only alongside speed and only on API 34 or
            // later, rounded to whole metres.
            if (Build.VERSION.SDK_INT >= 34) {
                if (location.hasMslAltitude()) {
                    s.append(String.format(Locale.US, " %.0f m", location.getMslAltitudeMeters()));
                }
            }
        }
        // trim drops the trailing newline left when only the location line is shown.
        service.gpsStatusText = s.toString().trim();
        service.sendStatusUpdate(26, -1);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        service.gpsStatusText = service.getString(R.string.osd_no_gps);
        // Cleared so that a fix from before the provider change is not kept.
        lastLocation = null;
        service.sendStatusUpdate(26, -1);
    }

    @Override
    public final void onProviderEnabled(String provider) {
        service.gpsStatusText = service.getString(R.string.osd_gps_waiting);
        lastLocation = null;
        service.sendStatusUpdate(26, -1);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE leaves the text unchanged; any other status shows the waiting string but keeps
        // lastLocation.
        if (status != LocationProvider.AVAILABLE) {
            service.gpsStatusText = service.getString(R.string.osd_gps_waiting);
            service.sendStatusUpdate(26, -1);
        }
    }
}
