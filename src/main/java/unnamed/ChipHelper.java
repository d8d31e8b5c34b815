/*
 * Configures preference edit fields and validates new preference values, with the behaviour chosen
 * by the kind passed to the constructor. The same kind drives both listener methods. On binding,
 * it picks a single-line field that is plain, email, integer, decimal or password. On a change, it
 * checks the value, shows it as the summary and returns whether to accept it.
 */
package unnamed;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

/**
 * Collection of miscellaneous helper methods.
 */
public final class ChipHelper implements EditTextPreference.OnBindEditTextListener, Preference.OnPreferenceChangeListener {

    /**
     * Selects the branch in both listener methods; any kind that is not listed falls to each
     * method's default.
     */
    public final int kind;

    public ChipHelper(int kind) {
        this.kind = kind;
    }

    @Override
    public void onBindEditText(EditText input) {
        int flags;
        // Every branch makes the field single-line; only kind 21 leaves the existing input type
        // untouched.
        switch(this.kind) {
            case 21:
                input.setSingleLine();
                return;

            case 22:
                flags = InputType.TYPE_CLASS_TEXT;
                flags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

                input.setSingleLine();
                input.setInputType(flags);
                return;

            case 23:
                flags = InputType.TYPE_CLASS_NUMBER;

                input.setSingleLine();
                input.setInputType(flags);
                return;

            case 24:
                flags = InputType.TYPE_CLASS_NUMBER;
                flags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;

                input.setSingleLine();
                input.setInputType(flags);
                return;

            // Any kind outside 21 to 24, such as 20 or 27, gets a masked password field.
            default: {
                flags = InputType.TYPE_CLASS_TEXT;
                flags |= InputType.TYPE_TEXT_VARIATION_PASSWORD;

                input.setSingleLine();
                input.setInputType(flags);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean accepted = false;
        switch(this.kind) {
            case 20:
                // Any value is accepted and shown unchanged as the summary.
                preference.setSummary((CharSequence)newValue);
                return true;

            case 26: {
                // The value is an index string into the list entries; a non-numeric or
                // out-of-range value, such as "5" with three entries, is caught and rejected.
                CharSequence[] entries = ((ListPreference)preference).getEntries();
                try {
                    preference.setSummary(entries[Integer.parseInt((String)newValue)]);
                    accepted = true;
                } catch(Exception ignore) {}
                return accepted;
            }

            case 27:
                try {
                    int number = Integer.parseInt((String)newValue);
                    // Accepts 0 through 65534; for example, "65535" or "-1" is rejected and the
                    // summary stays as it was.
                    if(number >= 0 && number < 65535) {
                        preference.setSummary(Integer.toString(number));
                        accepted = true;
                    }
                } catch(NumberFormatException ignore) {}
                return accepted;

            case 28:
                try {
                    float value = Float.parseFloat((String)newValue);
                    // Accepts any non-negative float and shows it in Float.toString form, so "2"
                    // becomes "2.0".
                    if(value >= 0.0F) {
                        preference.setSummary(Float.toString(value));
                        accepted = true;
                    }
                } catch(NumberFormatException ignore) {}
                return accepted;

            // Works like kind 27 but also rejects 0, so only 1 through 65534 pass.
            default:
                try {
                    int number = Integer.parseInt((String)newValue);
                    if(number > 0 && number < 65535) {
                        preference.setSummary(Integer.toString(number));
                        accepted = true;
                    }
                } catch(NumberFormatException ignore) {}
                return accepted;
        }
    }
}
