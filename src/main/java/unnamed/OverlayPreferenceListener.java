package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Video-overlay listeners, chosen by kind: 20 (custom_dt_format) accepts a date pattern only if
 * it formats, and shows it (or the default pattern when cleared) as the summary; 21
 * (watermark_picker) removes the chosen picture when there is one, else opens the image picker
 * whose answer the fragment takes as request 5.
 */
public final class OverlayPreferenceListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public final Fragment fragment;
    public final Preference preference;
    public final int kind;

    public OverlayPreferenceListener(Fragment fragment, Preference preference, int kind, boolean unused) {
        this.fragment = fragment;
        this.preference = preference;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceChange(Preference pref, Object newValue) {
        switch (kind) {
            case 20: {
                String format = (String) newValue;
                if (TextUtils.isEmpty(format))
                    format = "yyyy-MM-dd E HH:mm:ss";
                try {
                    new SimpleDateFormat(format).format(new Date());
                } catch (IllegalArgumentException e) {
                    Toast.makeText(pref.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return false;
                }
                preference.setSummary(format);
                break;
            }
        }
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        switch (kind) {
            case 21: {
                final Context context = pref.getContext();
                if (PicturePickerPreference.getLogoFile(context).delete()) {
                    ((PicturePickerPreference) preference).updatePreview();
                    return true;
                }
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                fragment.startActivityForResult(intent, 5);
                return true;
            }
        }
        return false;
    }
}
