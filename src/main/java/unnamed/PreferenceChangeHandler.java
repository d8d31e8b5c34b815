package unnamed;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.GeneralFragment;

/**
 * General-settings switch listener, chosen by kind: 7 (the start and after-connect switches)
 * turns the USB attach receiver back on whenever one of them is switched on, since those actions
 * start from a device being plugged in; 8 (mail_smtp_tls) shows the chosen entry and sets the
 * SMTP port field to the usual port of that security (SSL 465, STARTTLS 587, none 25). The value
 * is always accepted.
 */
public final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Object target;

    public PreferenceChangeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 7: {
                final FragmentActivity activity = ((GeneralFragment) target).getActivity();
                if (activity != null && Boolean.TRUE.equals(newValue))
                    GeneralFragment.setUsbReceiverEnabled(activity);
                break;
            }
            case 8: {
                final ListPreference list = (ListPreference) preference;
                final int index = list.findIndexOfValue((String) newValue);
                if (index >= 0)
                    list.setSummary(list.getEntries()[index]);
                final String port = "2".equals(newValue) ? "465" : "1".equals(newValue) ? "587" : "25";
                final EditTextPreference portPref = (EditTextPreference) target;
                portPref.setText(port);
                portPref.setSummary(port);
                break;
            }
        }
        return true;
    }
}
