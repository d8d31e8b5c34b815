/*
 * General behaviour settings page. It shows the stored startup and record delays as summaries and
 * attaches the shared numeric listeners to them. Nine of the switches share one change handler
 * built with this page, while the do-not-open-app switch gets its own. The static
 * setUsbReceiverEnabled turns the USB intent receiver component on.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.UsbIntentReceiver;

import unnamed.CompositeBridge;
import unnamed.PreferenceChangeHandler;

public class GeneralFragment extends CommonFragment {
    /**
     * Enables the UsbIntentReceiver manifest component through the package manager. DONT_KILL_APP
     * keeps the app's process running while the state changes. This method only ever enables the
     * component.
     */
    public static void setUsbReceiverEnabled(FragmentActivity ctx) {
        ctx.getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(ctx.getPackageName(), UsbIntentReceiver.class.getName()),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_general, rootKey);
        // The switches are looked up before the context check, but they only get listeners after
        // it.
        final SwitchPreferenceCompat exitAfterDisconnectPref = findPreference("exit_after_disconnect");
        final SwitchPreferenceCompat pipStartupPref = findPreference("pip_startup");
        final SwitchPreferenceCompat startServiceOnBootPref = findPreference("start_service_on_boot");
        final SwitchPreferenceCompat autoMotionDetectPref = findPreference("auto_motion_detect_after_connected");
        final SwitchPreferenceCompat autoRecordPref = findPreference("auto_record_after_connected");
        final SwitchPreferenceCompat autoServerPref = findPreference("auto_server_after_connected");
        final SwitchPreferenceCompat autoRtmpPref = findPreference("auto_rtmp_after_connected");
        final SwitchPreferenceCompat autoRtspPref = findPreference("auto_rtsp_after_connected");
        final SwitchPreferenceCompat startBackgroundOnlyPref = findPreference("start_background_only");
        final SwitchPreferenceCompat doNotOpenAppPref = findPreference("do_not_open_app");

        final Context ctx = getContext();
        // With no context nothing below runs, so the switches get no listeners and the delay
        // summaries stay as in the XML.
        if (ctx == null)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);


        // Delays are stored as strings, with "0" as the fallback when the key is unset.
        String startupDelay = prefs.getString("startup_delay", "0");
        final EditTextPreference startupDelayPref = findPreference("startup_delay");
        startupDelayPref.setSummary(startupDelay);
        // The same listener pair that LoopRecordingFragment attaches to its numeric fields.
        startupDelayPref.setOnPreferenceChangeListener(loopSizeSummaryProvider);
        startupDelayPref.setOnBindEditTextListener(delaySummaryProvider);


        String recordDelay = prefs.getString("record_delay", "0");
        final EditTextPreference recordDelayPref = findPreference("record_delay");
        recordDelayPref.setSummary(recordDelay);
        recordDelayPref.setOnPreferenceChangeListener(loopSizeSummaryProvider);
        recordDelayPref.setOnBindEditTextListener(delaySummaryProvider);


        // Gets its own handler instead of the one shared by the other switches.
        doNotOpenAppPref.setOnPreferenceChangeListener(new CompositeBridge(9, GeneralFragment.this));

        // One handler instance serves all nine switches below; each call passes it the preference
        // that changed.
        final Preference.OnPreferenceChangeListener onPreferenceChangeListener = new PreferenceChangeHandler(7, GeneralFragment.this);
        exitAfterDisconnectPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        pipStartupPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        startServiceOnBootPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        autoMotionDetectPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        autoRecordPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        autoServerPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        autoRtmpPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        autoRtspPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
        startBackgroundOnlyPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
    }
}
