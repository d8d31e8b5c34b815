package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.R;

/**
 * Main-settings listeners that need only a context, chosen by kind: 0 (mix_with_output) refuses
 * to turn on below Android 10, which has no capture of the playing audio; 1 (PageTitle) makes the
 * editor a single line whose hint is the default title the server uses when it is empty.
 */
public final class ContextPreferenceListener implements Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener {
    public final Context context;
    public final int kind;

    public ContextPreferenceListener(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 0:
                if (Boolean.TRUE.equals(newValue) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Toast.makeText(context, R.string.mix_with_output_failed, Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
        }
        return true;
    }

    @Override
    public final void onBindEditText(@NonNull EditText editText) {
        switch (kind) {
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);
                editText.setHint(MainFragment.getDefaultPageTitle(context));
                editText.setSelection(editText.getText().length());
                break;
        }
    }
}
