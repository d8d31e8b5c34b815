package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The main settings' certificate picker, on the plain startActivityForResult path: launch opens
 * the document picker for the given types under this launcher's request code; handleResult takes
 * the picked file as the server's certificate (copied over the certificate file the HTTPS server
 * reads) and shows its name in select_pfx_certificate. The password stays for the user to enter.
 */
public final class ResultLauncher {
    public final MainFragment fragment;
    public final int requestCode;

    public ResultLauncher(MainFragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    public final void launch(String[] mimeTypes) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** True when the result was this launcher's; a file that can't be read changes nothing. */
    public final boolean handleResult(int code, Intent data) {
        if (code != requestCode)
            return false;
        final Context context = fragment.getContext();
        final Uri uri = (data == null) ? null : data.getData();
        if (context == null || uri == null)
            return true;
        String name = UriUtils.getColumnString(context, uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(name))
            name = uri.getLastPathSegment();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null)
                return true;
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            AppUtils.copyStream(is, buf);
            try (FileOutputStream os = new FileOutputStream(MainFragment.getCertificateFile(context))) {
                buf.writeTo(os);
            }
        } catch (Exception e) {
            return true;
        }
        MainFragment.deletePemFiles(context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("select_pfx_certificate", name).commit();
        final Preference pref = fragment.findPreference("select_pfx_certificate");
        if (pref != null)
            pref.setSummary(name);
        return true;
    }
}
