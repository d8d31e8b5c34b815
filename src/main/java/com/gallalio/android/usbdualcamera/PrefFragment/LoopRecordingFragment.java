/*
 * Loop recording settings page. Four numeric fields (segment length for video and for motion
 * recordings, and a space limit for each) show their stored value as the summary, defaulting to
 * "0". All four share the same change listener and input binder from CommonFragment.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;

import com.gallalio.android.usbdualcamera.R;

public class LoopRecordingFragment extends CommonFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_loop_recording, rootKey);
        final Context ctx = getContext();
        // With no context, the fields keep their XML summaries and get no listeners.
        if (ctx == null)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // The "0" fallback is used only for the summary shown here; it is not written back.
        String segmentLengthVideo = prefs.getString("each_segment_length_video", "0");
        final EditTextPreference segmentLengthVideoPref = findPreference("each_segment_length_video");
        segmentLengthVideoPref.setSummary(segmentLengthVideo);
        // The same pair used for the delay fields on the general page.
        segmentLengthVideoPref.setOnPreferenceChangeListener(loopSizeSummaryProvider);
        segmentLengthVideoPref.setOnBindEditTextListener(delaySummaryProvider);

        String segmentLengthMotion = prefs.getString("each_segment_length_motion", "0");
        final EditTextPreference segmentLengthMotionPref = findPreference("each_segment_length_motion");
        segmentLengthMotionPref.setSummary(segmentLengthMotion);
        segmentLengthMotionPref.setOnPreferenceChangeListener(loopSizeSummaryProvider);
        segmentLengthMotionPref.setOnBindEditTextListener(delaySummaryProvider);

        String spaceLimit = prefs.getString("space_limit", "0");
        final EditTextPreference spaceLimitPref = findPreference("space_limit");
        spaceLimitPref.setSummary(spaceLimit);
        spaceLimitPref.setOnPreferenceChangeListener(loopSizeSummaryProvider);
        spaceLimitPref.setOnBindEditTextListener(delaySummaryProvider);

        String spaceLimitForMotion = prefs.getString("space_limit_motion", "0");
        final EditTextPreference spaceLimitForMotionPref = findPreference("space_limit_motion");
        spaceLimitForMotionPref.setSummary(spaceLimitForMotion);
        spaceLimitForMotionPref.setOnPreferenceChangeListener(loopSizeSummaryProvider);
        spaceLimitForMotionPref.setOnBindEditTextListener(delaySummaryProvider);
    }
}
