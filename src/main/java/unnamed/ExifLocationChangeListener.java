package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

/**
 * Permission checks of the main settings switches, chosen by kind: 8 is exif_location. Switching
 * it on without the fine location permission asks for it (request 201) and keeps the switch off;
 * MainFragment.onRequestPermissionsResult then sets it from the grant. Switching off is always
 * accepted.
 */
public final class ExifLocationChangeListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Fragment fragment;

    public ExifLocationChangeListener(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 8: {
                if (!(Boolean) newValue)
                    return true;
                final Context context = fragment.getContext();
                if (context == null)
                    return false;
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    fragment.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 201);
                    return false;
                }
                return true;
            }
        }
        return true;
    }
}
