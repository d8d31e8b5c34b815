package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

/**
 * Summary updates of the web server's text fields, chosen by kind: 0 is PageTitle, whose summary
 * is the new title, or the default "live video" title when it is cleared (the server uses that
 * default then). The value is always accepted.
 */
public final class PageTitleChangeListener implements Preference.OnPreferenceChangeListener {
    public final Context context;
    public final int kind;

    public PageTitleChangeListener(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 0: {
                final String value = (String) newValue;
                preference.setSummary(TextUtils.isEmpty(value) ? MainFragment.getDefaultPageTitle(context) : value);
                break;
            }
        }
        return true;
    }
}
