/*
 * Mail notification settings page. It shows the stored SMTP port, address, server and user as
 * summaries and attaches shared validators and input binders. A handler built with the port field
 * reacts to TLS choices, and a button runs a connection test built from the context.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.R;

import unnamed.ConnectionTestListener;
import unnamed.PreferenceChangeHandler;

public class MailFragment extends CommonFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_mail, rootKey);
        final Context ctx = getContext();
        if (ctx == null)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        final EditTextPreference smtpPortPref = findPreference("mail_smtp_server_port");
        // When no port is stored, the summary falls back to "25", the standard SMTP port.
        smtpPortPref.setSummary(prefs.getString("mail_smtp_server_port", "25"));
        // Port changes go through the shared port validator rather than the number validator used
        // on the encoder page.
        smtpPortPref.setOnPreferenceChangeListener(portValidator);
        smtpPortPref.setOnBindEditTextListener(delaySummaryProvider);
        final EditTextPreference addressPref = findPreference("mail_address");
        addressPref.setSummary(prefs.getString("mail_address", ""));
        addressPref.setOnPreferenceChangeListener(textSummaryProvider);
        addressPref.setOnBindEditTextListener(mailAddressSummaryProvider);


        final EditTextPreference smtpServerPref = findPreference("mail_smtp_server");
        smtpServerPref.setSummary(prefs.getString("mail_smtp_server", ""));
        smtpServerPref.setOnPreferenceChangeListener(textSummaryProvider);
        // The server name and user reuse the input binder that the FTP user field uses.
        smtpServerPref.setOnBindEditTextListener(ftpUserSummaryProvider);
        final ListPreference mailAuthTlsPref = findPreference("mail_smtp_tls");
        // This handler is built with the port preference instead of the page.
        mailAuthTlsPref.setOnPreferenceChangeListener(new PreferenceChangeHandler(8, smtpPortPref));
        mailAuthTlsPref.setSummary(mailAuthTlsPref.getEntry());
        final EditTextPreference smtpUserPref = findPreference("mail_smtp_user");
        smtpUserPref.setSummary(prefs.getString("mail_smtp_user", ""));
        smtpUserPref.setOnPreferenceChangeListener(textSummaryProvider);
        smtpUserPref.setOnBindEditTextListener(ftpUserSummaryProvider);
        final EditTextPreference smtpPwPref = findPreference("mail_smtp_password");
        // The password gets only an input binder and no summary, so its value is not shown.
        smtpPwPref.setOnBindEditTextListener(passwordSummaryProvider);

        final Preference verifyPref = findPreference("verify_smtp_settings");
        // Unlike the FTP check, this test is given only the context, not the field objects.
        verifyPref.setOnPreferenceClickListener(new ConnectionTestListener(ctx, 0));
    }
}
