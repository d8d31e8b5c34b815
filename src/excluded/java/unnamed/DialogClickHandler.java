// Library roles of unnamed.DialogClickHandler: cases 0, 1 and 2 (a preference dialog fragment's value apply, androidx.preference ListPreferenceDialogFragment and its Compat twin), 7, 8, 9 and the default case (Google Mobile Ads debug menu, zzat, storePicture cancel, JS prompt cancel), which no app code creates; moved out of the build unchanged.
import android.webkit.JsPromptResult;
import androidx.preference.ListPreferenceDialogFragment;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import com.google.android.gms.ads.internal.util.zzat;
import java.util.concurrent.atomic.AtomicInteger;
            case 0:
                SettingsFragment settingsFragment = (SettingsFragment) obj;
                SettingsFragment.applyValue(settingsFragment, settingsFragment.selectedValue);
                return;
            case 1:
                ListPreferenceDialogFragment listPreferenceDialogFragment = (ListPreferenceDialogFragment) obj;
                listPreferenceDialogFragment.p = i;
                listPreferenceDialogFragment.o = -1;
                dialogInterface.dismiss();
                return;
            case 2:
                ListPreferenceDialogFragmentCompat listPreferenceDialogFragmentCompat = (ListPreferenceDialogFragmentCompat) obj;
                listPreferenceDialogFragmentCompat.A0 = i;
                listPreferenceDialogFragmentCompat.z0 = -1;
                dialogInterface.dismiss();
                return;
            case 7:
                ((AtomicInteger) obj).set(i);
                return;
            case 8:
                ((zzat) obj).zzb();
                return;
            case 9:
                ((StorePictureCall) obj).onFailure("User canceled the download.");
                return;
            // Every other type treats the target as a JavaScript prompt and cancels it.
            default:
                ((JsPromptResult) obj).cancel();
                return;
