package com.gallalio.android.usbdualcamera.PrefFragment;

import androidx.preference.ListPreference;

import com.gallalio.android.usbdualcamera.R;

/**
 * Physical media-button settings screen.
 */
public class PhysicalButtonsFragment extends CommonFragment
{
    @Override
    public final void W(String rootKey)
    {
        X(R.xml.preferences_phy_buttons, rootKey);

        ListPreference pref;

        // All three button lists share one summary provider, and each starts with its current
        // entry as summary.
        pref = c("media_button_control");
        pref.l = encoderProfileSummaryProvider;
        pref.B(pref.F());

        pref = c("media_prev_button_control");
        pref.l = encoderProfileSummaryProvider;
        pref.B(pref.F());

        pref = c("media_next_button_control");
        pref.l = encoderProfileSummaryProvider;
        pref.B(pref.F());
    }
}
