package unnamed;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

/**
 * Keyboards of main-settings text fields not covered by ChipHelper, chosen by kind: 18
 * (pfx_password) hides the text as a password; 19 (hostname) is a single line of plain text.
 */
public final class EditTextBinder implements EditTextPreference.OnBindEditTextListener {
    public final int kind;

    public EditTextBinder(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onBindEditText(@NonNull EditText editText) {
        switch (kind) {
            case 18:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setSingleLine(true);
                break;
            case 19:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);
                break;
        }
        editText.setSelection(editText.getText().length());
    }
}
