/*
 * Shows a list preference's chosen entry label as its summary, reading the new value string as an
 * index into the entries.
 */
package com.gallalio.android.usbdualcamera;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public final class ListSummaryListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final ListPreference listPreference = (ListPreference)preference;
        final CharSequence[] entries = listPreference.getEntries();
        try {
            // A non-numeric value or an out-of-range index throws, and returning false stops the
            // change from being stored.
            preference.setSummary(entries[Integer.parseInt((String)newValue)]);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
