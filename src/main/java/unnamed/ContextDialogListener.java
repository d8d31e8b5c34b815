package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

/**
 * Dialog buttons that need only a context, chosen by kind. Kind 1: "reset camera resolution" of a
 * camera error clears the saved camera resolutions and settings (as the settings page does) and
 * restarts the service, which opens the cameras at their defaults.
 */
public final class ContextDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Context context;

    public ContextDialogListener(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1:
                MainFragment.resetCameraPreferences(context);
                if (context instanceof MainActivity) {
                    ((MainActivity) context).restartService();
                }
                break;
        }
    }
}
