/*
 * Encoder settings page. It wires the three bitrate fields (default, HEVC, AV1) to the shared
 * number validator and bitrate input binder, and shows the hardware encoder profile's chosen entry
 * as its summary.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import com.gallalio.android.usbdualcamera.R;

public class EncoderFragment extends CommonFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_encoder, rootKey);
        final Context ctx = getContext();
        // With no context the stored values can't be read, so the page keeps its XML summaries and
        // gets no listeners.
        if (ctx == null)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Each key must exist in preferences_encoder, because findPreference returns null for a
        // missing key and the next call would throw.
        final EditTextPreference serverBitratePref = findPreference("server_bitrate");
        // The summary starts from the stored string and falls back to "2" when the key is absent.
        serverBitratePref.setSummary(prefs.getString("server_bitrate", "2"));
        serverBitratePref.setOnPreferenceChangeListener(numberValidator);
        serverBitratePref.setOnBindEditTextListener(bitrateValidator);
        final EditTextPreference serverHevcBitratePref = findPreference("server_hevc_bitrate");
        serverHevcBitratePref.setSummary(prefs.getString("server_hevc_bitrate", "2"));
        serverHevcBitratePref.setOnPreferenceChangeListener(numberValidator);
        serverHevcBitratePref.setOnBindEditTextListener(bitrateValidator);
        final EditTextPreference serverAv1BitratePref = findPreference("server_av1_bitrate");
        serverAv1BitratePref.setSummary(prefs.getString("server_av1_bitrate", "2"));
        serverAv1BitratePref.setOnPreferenceChangeListener(numberValidator);
        serverAv1BitratePref.setOnBindEditTextListener(bitrateValidator);

        final ListPreference hwEncoderProfilePref = findPreference("hw_encoder_profile");
        hwEncoderProfilePref.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        // getEntry maps the current value to its label. It is set once here when the page loads.
        hwEncoderProfilePref.setSummary(hwEncoderProfilePref.getEntry());
    }
}
