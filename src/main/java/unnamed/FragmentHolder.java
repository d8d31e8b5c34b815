package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

/**
 * Settings entries that ask before they act, chosen by kind: 4 (gen_selfsigned_cert) asks, under
 * the entry's title, whether to go on; OK runs DialogClickHandler case 4, which makes a new
 * self-signed certificate through MainFragment.generateSelfSignedCert(fragment).
 */
public final class FragmentHolder implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Fragment fragment;
    public final Context context;
    public final Preference preference;

    public FragmentHolder(int kind, Fragment fragment, Context context, Preference preference) {
        this.kind = kind;
        this.fragment = fragment;
        this.context = context;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceClick(Preference clicked) {
        switch (kind) {
            case 4:
                new AlertDialog.Builder(context)
                        .setTitle(preference.getTitle())
                        .setMessage(preference.getSummary())
                        .setPositiveButton(android.R.string.ok, new DialogClickHandler(4, this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
        }
        return false;
    }
}
