package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

/**
 * sdcard_path in the main settings: opens the system folder picker (request 100, handled in
 * MainFragment.onActivityResult, which stores and shows the chosen tree). The save_to_sdcard
 * switch is kept for the caller; the picker does not change it.
 */
public final class SdcardPathClickListener implements Preference.OnPreferenceClickListener {
    public final Fragment fragment;
    public final SwitchPreferenceCompat saveToSdcard;
    public final Context context;

    public SdcardPathClickListener(Fragment fragment, SwitchPreferenceCompat saveToSdcard, Context context) {
        this.fragment = fragment;
        this.saveToSdcard = saveToSdcard;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 100);
        return true;
    }
}
