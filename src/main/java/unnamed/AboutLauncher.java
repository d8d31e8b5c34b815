/*
 * Builds an intent for AboutActivity carrying the app icon, name and version, starts it from the
 * stored context, and reports the click as not handled.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.usbdualcamera.R;

/**
 * Opens the about screen from a preference click.
 */
public final class AboutLauncher implements Preference.OnPreferenceClickListener {

    public final Context context;

    public AboutLauncher(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(context, AboutActivity.class);
        // Resource ids are passed, not resolved values, so the receiving screen must look them up
        // itself.
        intent.putExtra("app_icon", R.drawable.ic_launcher);
        intent.putExtra("app_name", R.string.app_name);

        String ver = AboutActivity.getVersionName(context);
        intent.putExtra("app_ver", ver);

        context.startActivity(intent);
        // Returning false leaves the click unconsumed by this listener.
        return false;
    }

}
