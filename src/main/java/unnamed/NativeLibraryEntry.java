/*
 * Click handlers for settings entries, chosen by kind: one opens the push-destination manager, and
 * the other shows a single-choice dialog of font families that writes the pick to text_font and to
 * the entry's summary. Returning true marks the click as handled; an unknown kind returns false,
 * so the preference's default click handling runs.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;

import java.util.Arrays;

/**
 * Click handlers of settings entries that open something, chosen by kind: 16 (rtmp_addr_mgr)
 * opens the push-destination manager LivePushListActivity; 20 (text_font) offers the font
 * families of VideoOverlayFragment.FONT_FAMILIES, stores the chosen one as text_font and shows it
 * as the summary. The last constructor argument is unused.
 */
public final class NativeLibraryEntry implements Preference.OnPreferenceClickListener {
    public final Fragment fragment;
    public final Context context;
    public final int kind;

    public NativeLibraryEntry(Fragment fragment, Context context, int kind, boolean unused) {
        this.fragment = fragment;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        switch (kind) {
            case 16:
                fragment.startActivity(new Intent(context, LivePushListActivity.class));
                return true;
            case 20: {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final String[] families = VideoOverlayFragment.FONT_FAMILIES;
                // The stored family, or DEFAULT_FONT when none is stored, gets the check mark; a
                // stored name missing from FONT_FAMILIES gives -1, so no item is checked.
                final int checked = Arrays.asList(families).indexOf(prefs.getString("text_font", VideoOverlayFragment.DEFAULT_FONT));
                new AlertDialog.Builder(context)
                        .setTitle(preference.getTitle())
                        .setSingleChoiceItems(families, checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The summary is set here because a direct preferences write does
                                // not call the entry's change listener; dismiss closes the dialog
                                // on the first pick, so no OK button is needed.
                                prefs.edit().putString("text_font", families[which]).apply();
                                preference.setSummary(families[which]);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        }
        return false;
    }
}
