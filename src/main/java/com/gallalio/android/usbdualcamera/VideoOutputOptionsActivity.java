/*
 * Dialog-style activity for choosing the video output mode and the picture-in-picture position,
 * quality, size and padding. onCreate copies the five stored values into public fields and then
 * shows PrefsFragment, whose preferences save straight to the default shared preferences.
 * onDestroy writes the copied fields back while shouldSaveOnDestroy is true, which restores
 * whatever the fields hold at that point. The OK and Cancel buttons get listener objects built
 * with this activity.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import unnamed.ActivityCloseListener;
import unnamed.OkClickListener;

public class VideoOutputOptionsActivity extends AppCompatActivity {

    /**
     * These snapshot fields are overwritten in onCreate, and onDestroy writes them back to the
     * same keys.
     */
    public String videoOutput = "";
    public String pipPosition = "";
    public int pipSize = 66;
    public String pipQuality = "0";
    public int pipPadding = 16;
    /**
     * While this is true, onDestroy overwrites the keys the preference page saved with the
     * snapshot fields.
     */
    public boolean shouldSaveOnDestroy = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The size (66), padding (16) and quality ("0") fallbacks match the field initialisers;
        // pip_position falls back to "3".
        videoOutput = prefs.getString("video_output", "0");
        pipPosition = prefs.getString("pip_position", "3");
        pipQuality = prefs.getString("pip_quality", "0");
        pipSize = prefs.getInt("pip_size", 66);
        pipPadding = prefs.getInt("pip_padding", 16);

        final FragmentManager fm = getSupportFragmentManager();
        // Using replace rather than add means that after recreation the restored page is swapped
        // out instead of doubled.
        fm.beginTransaction()
                .replace(R.id.content, new PrefsFragment())
                .commit();

        ((Button)findViewById(R.id.buttonOk)).setOnClickListener(
                new OkClickListener(this, 2, prefs));

        ((Button)findViewById(R.id.buttonCancel)).setOnClickListener(
                new ActivityCloseListener(10, this));

        // The result starts as CANCELED and stays so unless setResult is called again later.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        // This also runs when the activity is destroyed for a configuration change, so the
        // snapshot is written back then too. commit() writes synchronously before returning.
        super.onDestroy();
        if (shouldSaveOnDestroy) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("video_output", videoOutput);
            editor.putString("pip_position", pipPosition);
            editor.putString("pip_quality", pipQuality);
            editor.putInt("pip_size", pipSize);
            editor.putInt("pip_padding", pipPadding);
            editor.commit();
        }
    }

    /**
     * Preference page for the video output options. The four PiP controls are enabled only while
     * the output value is "2".
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.preferences_vo, rootKey);
            final Context ctx = getContext();
            if (ctx == null)
                return;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            // The listener has no state, so one instance serves both list preferences.
            ListSummaryListener listsummaryListener = new ListSummaryListener();
            ListPreference pipPositionPref = findPreference("pip_position");
            pipPositionPref.setOnPreferenceChangeListener(listsummaryListener);
            pipPositionPref.setSummary(pipPositionPref.getEntry());
            ListPreference pipQualityPref = findPreference("pip_quality");
            pipQualityPref.setOnPreferenceChangeListener(listsummaryListener);
            pipQualityPref.setSummary(pipQualityPref.getEntry());
            SeekBarPreference pipSizePref = findPreference("pip_size");
            SeekBarPreference piPPaddingPref = findPreference("pip_padding");
            ListPreference videoOutputPref = findPreference("video_output");
            // Output changes toggle the four PiP controls and update this summary.
            videoOutputPref.setOnPreferenceChangeListener(new VideoOutputToggleListener(pipPositionPref, pipQualityPref, pipSizePref, piPPaddingPref));
            videoOutputPref.setSummary(videoOutputPref.getEntry());

            // The initial enabled state comes from the stored value, because the listener only
            // fires on later changes.
            final boolean isPip = "2".equals(prefs.getString("video_output", "0"));
            pipPositionPref.setEnabled(isPip);
            pipQualityPref.setEnabled(isPip);
            pipSizePref.setEnabled(isPip);
            piPPaddingPref.setEnabled(isPip);
        }
    }

}
