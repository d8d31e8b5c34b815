/*
 * Checks FTP credentials without blocking the UI. onPreferenceClick reads the three fields on the
 * main thread, runs verify on a new thread, and posts the result back through a main-looper
 * Handler so the dialog is built on the UI thread. verify returns null when the login succeeds and
 * message text otherwise, and it tries to disconnect on every path.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.QrInputPreference;
import com.gallalio.android.usbdualcamera.R;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.net.URL;

/**
 * FTP settings click, chosen by kind: 1 (verify_ftp_server) logs in to the server of ftp_url
 * (port 21 unless the URL names one) with ftp_user and ftp_password on a background thread and
 * then shows whether it worked, with the server's or the error's text when it did not.
 */
public final class ErrorHolder implements Preference.OnPreferenceClickListener {
    public final Context context;
    public final QrInputPreference urlPref;
    public final EditTextPreference userPref;
    public final EditTextPreference passwordPref;
    public final int kind;

    public ErrorHolder(Context context, QrInputPreference urlPref, EditTextPreference userPref, EditTextPreference passwordPref, int kind) {
        this.context = context;
        this.urlPref = urlPref;
        this.userPref = userPref;
        this.passwordPref = passwordPref;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Any kind other than 1 returns false, so the click counts as not handled.
        switch (kind) {
            case 1: {
                // The field values are read before the worker thread starts, so it works only with
                // these strings.
                final String url = urlPref.value;
                final String user = userPref.getText();
                final String password = passwordPref.getText();
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    final String error = verify(url, user, password);
                    // The dialog must be shown on the UI thread, so the worker posts it to the
                    // main looper instead of showing it itself.
                    handler.post(() -> new AlertDialog.Builder(context)
                            .setTitle(preference.getTitle())
                            .setMessage(error == null ? context.getString(R.string.ftp_settings_ok)
                                    : context.getString(R.string.ftp_settings_error) + "\n" + error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show());
                }).start();
                return true;
            }
        }
        return false;
    }

    /** Null when the login was accepted, else what went wrong. */
    public static String verify(String url, String user, String password) {
        final FTPClient ftpClient = new FTPClient();
        try {
            // A null or empty URL reports the bare scheme as its error text.
            if (TextUtils.isEmpty(url))
                return "ftp://";
            final URL _url = new URL(url);
            if (!"ftp".equalsIgnoreCase(_url.getProtocol()))
                return url;
            ftpClient.setConnectTimeout(10000);
            ftpClient.connect(_url.getHost(), _url.getPort() == -1 ? 21 : _url.getPort());
            // A null user or password is sent as an empty string. A rejected login or a reply
            // outside 2xx returns the server's last reply text.
            if (!ftpClient.login(user == null ? "" : user, password == null ? "" : password)
                    || !FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
                return ftpClient.getReplyString();
            ftpClient.logout();
            return null;
        } catch (Exception e) {
            // Malformed URLs, connect timeouts after 10 s and I/O failures return their message.
            return e.getLocalizedMessage();
        } finally {
            try {
                // This also runs after the early returns. Any failure here is ignored so that the
                // result already chosen stands.
                ftpClient.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
}
