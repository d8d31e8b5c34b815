/*
 * FTP upload settings page. It sets up a QR-capable URL field, user and password fields, and a
 * verify button whose listener gets those three preference objects. A successful scan returned to
 * onActivityResult with request code 3 is written into the URL field.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.R;

import unnamed.ErrorHolder;
import unnamed.FragmentCallback;
import unnamed.UrlValidationListener;

public class FTPFragment extends CommonFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_ftp, rootKey);
        final Context ctx = getContext();
        if (ctx == null)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        final QrInputPreference ftpUrlPref = findPreference("ftp_url");
        // Single-line URI keyboard for typing the server address.
        ftpUrlPref.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        ftpUrlPref.singleLine = true;
        ftpUrlPref.setSummary(prefs.getString("ftp_url", "ftp://"));
        ftpUrlPref.setOnPreferenceChangeListener(new UrlValidationListener(ctx, false));
        ftpUrlPref.listener = new FragmentCallback(FTPFragment.this, ctx, 11, false);

        final EditTextPreference ftpUserPref = findPreference("ftp_user");
        ftpUserPref.setSummary(prefs.getString("ftp_user", ""));
        ftpUserPref.setOnPreferenceChangeListener(textSummaryProvider);
        ftpUserPref.setOnBindEditTextListener(ftpUserSummaryProvider);

        final EditTextPreference ftpPasswordPref = findPreference("ftp_password");
        // The password gets only an input binder, and no summary is set here, so its value is not
        // shown on the page.
        ftpPasswordPref.setOnBindEditTextListener(passwordSummaryProvider);


        final Preference verifyPref = findPreference("verify_ftp_server");
        verifyPref.setOnPreferenceClickListener(new ErrorHolder(ctx, ftpUrlPref, ftpUserPref, ftpPasswordPref, 1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context ctx = getContext();
        if (ctx == null)
            return;

        // Only an OK result for request code 3 that carries data is handled; everything else is
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 3 && data != null) {
            String text = data.getStringExtra(Intent.EXTRA_TEXT);
            if (TextUtils.isEmpty(text))
                text = data.getStringExtra("SCAN_RESULT"); // what the ZXing scan intent answers
            // If both extras are empty or missing, the URL is left unchanged.
            if (!TextUtils.isEmpty(text)) {
                final QrInputPreference ftpUrlPref = findPreference("ftp_url");
                ftpUrlPref.setValue(text);
            }
        }
    }
}
