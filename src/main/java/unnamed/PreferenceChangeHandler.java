package unnamed;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.GeneralFragment;

/**
 * General-settings switch listener, chosen by kind: 7 (the start and after-connect switches)
 * turns the USB attach receiver back on whenever one of them is switched on, since those actions
 * start from a device being plugged in. The value is always accepted.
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
        }
        return true;
    }
}
