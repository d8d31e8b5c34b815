package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

/**
 * enable_https: turning HTTPS on with no certificate in place (none chosen, or its file gone)
 * makes a self-signed one first, as the "generate" entry does, so the server has a key to serve
 * with. The value is always accepted.
 */
public final class HttpsToggleListener implements Preference.OnPreferenceChangeListener {
    public final MainFragment fragment;
    public final Context context;
    public final SharedPreferences prefs;

    public HttpsToggleListener(MainFragment fragment, Context context, SharedPreferences prefs) {
        this.fragment = fragment;
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Boolean.TRUE.equals(newValue) && (TextUtils.isEmpty(prefs.getString("select_pfx_certificate", ""))
                || !MainFragment.getCertificateFile(context).exists()))
            MainFragment.generateSelfSignedCert(fragment);
        return true;
    }
}
