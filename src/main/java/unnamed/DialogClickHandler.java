/*
 * Serves as one dialog click listener for several screens, choosing the action by the type code
 * given at construction and casting target to the object that action needs. Type 3 marks the
 * dialog as showing and sets the activity's requested orientation to 2; type 4 starts certificate
 * generation for a held fragment; type 5 forwards to a QR preference's listener; type 6 removes a
 * custom font. Any other type does nothing, and a target of the wrong class for its type throws
 * ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.PrefFragment.QrInputPreference;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbdualcamera.R;

import java.io.File;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;

    public DialogClickHandler(int i, Object obj) {
        type = i;
        target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int index = type;
        Object obj = target;
        switch (index) {
            case 3:
                AppUtils.setDialogShowing(dialogInterface, true);
                ((LivePushListActivity) obj).setRequestedOrientation(2);
                return;
            case 4:
                MainFragment.generateSelfSignedCert((MainFragment) ((FragmentHolder) obj).fragment);
                return;
            case 5:
                QrInputPreference qrInputPreference = (QrInputPreference) obj;
                QrInputPreference.ScanListener preferenceChangeListener = qrInputPreference.listener;
                if (preferenceChangeListener != null) {
                    preferenceChangeListener.onPreferenceChanged(qrInputPreference);
                    return;
                }
                return;
            case 6:
                MultiRoleHandler multiRoleHandler = (MultiRoleHandler) obj;
                File file = VideoOverlayFragment.getCustomFontFile((Context) multiRoleHandler.context);
                // Preferences are reset only when there is no font file or its deletion succeeded;
                // a failed delete leaves everything unchanged. commit writes the empty custom_font
                // value synchronously before the font preference is re-enabled and its summary
                // reset.
                if (file == null || file.delete()) {
                    SharedPreferences.Editor edit = ((SharedPreferences) multiRoleHandler.registry).edit();
                    edit.putString("custom_font", "");
                    edit.commit();
                    ((Preference) multiRoleHandler.filters).setEnabled(true);
                    Preference preference = (Preference) multiRoleHandler.queue;
                    preference.setSummary(preference.getContext().getString(R.string.choice_one_font));
                    return;
                }
                return;
        }
    }
}
