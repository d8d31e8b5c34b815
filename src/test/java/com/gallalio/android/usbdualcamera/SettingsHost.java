package com.gallalio.android.usbdualcamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The settings screen opened as Android opens it, and its entries used as a user uses them. */
final class SettingsHost {

    private static ActivityController<SettingsActivity> controller;

    private SettingsHost() {
    }

    static SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Each test that opened the screen ends it. */
    static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestHost.app());
    }

    static PreferenceFragmentCompat page(SettingsActivity activity) {
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps a sub-screen entry of the page shown; the sub-page that opens. */
    static PreferenceFragmentCompat openPage(SettingsActivity activity, String key) {
        page(activity).findPreference(key).performClick();
        return page(activity);
    }

    /** Taps the entry; the activity it starts for a result. */
    static IntentForResult tapForResult(SettingsActivity activity, PreferenceFragmentCompat page, String key) {
        page.findPreference(key).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static void up(SettingsActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
    }

    /** Taps a text entry: its dialog's edit field. */
    static EditText editor(PreferenceFragmentCompat page, String key) {
        page.findPreference(key).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) page.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return dialog.getDialog().findViewById(android.R.id.edit);
    }

    /** The input type of the entry's edit field; its dialog is then cancelled. */
    static int inputType(PreferenceFragmentCompat page, String key) {
        int type = editor(page, key).getInputType();
        ((DialogFragment) page.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).dismiss();
        idle();
        return type;
    }

    /** Types the text into the entry's dialog and taps OK. */
    static void enter(PreferenceFragmentCompat page, String key, String text) {
        EditText edit = editor(page, key);
        edit.setText(text);
        ((AlertDialog) ((DialogFragment) page.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

}
