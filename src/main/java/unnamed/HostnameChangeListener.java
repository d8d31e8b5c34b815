package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

/**
 * The hostname field of the main settings: the summary shows how a new name maps, e.g.
 * "Cam 1 => cam-1.local", or the derived device hostname when the name is cleared. The value is
 * always accepted.
 */
public final class HostnameChangeListener implements Preference.OnPreferenceChangeListener {
    public final Context context;

    public HostnameChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        final String h = (String) newValue;
        preference.setSummary(TextUtils.isEmpty(h) ? MainFragment.getDeviceHostname(context) : (h + " => " + MainFragment.toLocalHostname(h)));
        return true;
    }
}
