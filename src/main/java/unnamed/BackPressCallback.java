package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.activity.OnBackPressedCallback;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;

/**
 * Back handling of the app's activities, chosen by kind. Kind 2 (MainActivity) asks before
 * leaving: Yes releases the cameras and exits (ActivityDialogClickListener 8), Background leaves
 * the service running (ActivityDialogClickListener 9).
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final Activity activity;
    public final int kind;

    public BackPressCallback(Activity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (kind) {
            case 2: {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.showDialog(new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.exit_prompt)
                        .setPositiveButton(android.R.string.yes, new ActivityDialogClickListener(mainActivity, 8))
                        .setNegativeButton(android.R.string.no, null)
                        .setNeutralButton(R.string.background, new ActivityDialogClickListener(mainActivity, 9))
                        .create());
                break;
            }
        }
    }
}
