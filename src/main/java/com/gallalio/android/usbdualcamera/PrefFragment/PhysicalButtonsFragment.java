/*
 * Shows the physical media-button settings. It inflates preferences_phy_buttons and gives each of
 * the three button lists the shared change listener and a summary taken from its stored entry.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.os.Bundle;
import androidx.preference.ListPreference;

import com.gallalio.android.usbdualcamera.R;

public class PhysicalButtonsFragment extends CommonFragment
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.preferences_phy_buttons, rootKey);

        ListPreference pref;

        // Summaries start from the stored entry because the change listener reacts only to later
        // edits.
        pref = findPreference("media_button_control");
        pref.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        pref.setSummary(pref.getEntry());

        pref = findPreference("media_prev_button_control");
        pref.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        pref.setSummary(pref.getEntry());

        pref = findPreference("media_next_button_control");
        pref.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
        pref.setSummary(pref.getEntry());
    }
}
