package unnamed;

import android.content.DialogInterface;

import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * The camera chooser of the flip menu items: the picked camera (0 or 1) is flipped horizontally or
 * vertically.
 */
public final class FlipDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean horizontal;

    public FlipDialogListener(MainActivity activity, boolean horizontal) {
        this.activity = activity;
        this.horizontal = horizontal;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (horizontal) {
            activity.toggleFlipHorizontal(which);
        } else {
            activity.toggleFlipVertical(which);
        }
    }
}
