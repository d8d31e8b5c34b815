/*
 * Change listener for the video output list. It parses the new value as an index, enables the four
 * picture-in-picture controls only when the value is 2, and shows the matching entry as the
 * summary.
 */
package com.gallalio.android.usbdualcamera;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

public final class VideoOutputToggleListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final ListPreference listPreference = (ListPreference) preference;
        final CharSequence[] entries = listPreference.getEntries();
        try {
            // For example, "2" enables all four controls and shows entries[2], while "0" disables
            // them. A non-numeric value throws before anything changes, and the change is
            // rejected.
            int value = Integer.parseInt((String) newValue);
            final boolean enabled = value == 2;
            this.pipPositionPref.setEnabled(enabled);
            this.pipQualityPref.setEnabled(enabled);
            this.pipSizePref.setEnabled(enabled);
            this.piPPaddingPref.setEnabled(enabled);
            preference.setSummary(entries[value]);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public final ListPreference pipPositionPref;
    public final ListPreference pipQualityPref;
    public final SeekBarPreference pipSizePref;
    public final SeekBarPreference piPPaddingPref;

    public VideoOutputToggleListener(ListPreference pipPositionPref, ListPreference pipQualityPref, SeekBarPreference pipSizePref, SeekBarPreference piPPaddingPref) {
        this.pipPositionPref = pipPositionPref;
        this.pipQualityPref = pipQualityPref;
        this.pipSizePref = pipSizePref;
        this.piPPaddingPref = piPPaddingPref;
    }
}
