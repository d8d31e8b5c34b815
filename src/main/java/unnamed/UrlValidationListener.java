package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;

import java.net.URI;

/**
 * The FTP server address (ftp_url): accepted, and shown as the summary, only when it is empty
 * (uploads off) or an ftp:// URL with a host, the only form FtpUploadTask connects to.
 * The second constructor argument is unused.
 */
public final class UrlValidationListener implements Preference.OnPreferenceChangeListener {
    public final Context context;

    public UrlValidationListener(Context context, boolean unused) {
        this.context = context;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        final String value = (String) newValue;
        if (!TextUtils.isEmpty(value)) {
            try {
                final URI uri = new URI(value.trim());
                final String scheme = uri.getScheme();
                if (!"ftp".equalsIgnoreCase(scheme) || TextUtils.isEmpty(uri.getHost()))
                    return false;
            } catch (Exception e) {
                return false;
            }
        }
        preference.setSummary(value);
        return true;
    }
}
