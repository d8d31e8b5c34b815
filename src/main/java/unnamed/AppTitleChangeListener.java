package unnamed;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.R;

/**
 * Summary updates of the main settings text fields, chosen by kind: 9 is custom_app_title, whose
 * summary is the new title, or the app name when it is cleared (MainActivity shows the app name
 * then too). The value is always accepted.
 */
public final class AppTitleChangeListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Fragment fragment;

    public AppTitleChangeListener(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 9: {
                final String value = (String) newValue;
                preference.setSummary(TextUtils.isEmpty(value) ? preference.getContext().getString(R.string.app_name) : value);
                break;
            }
        }
        return true;
    }
}
