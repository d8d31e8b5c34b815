package unnamed;

import android.view.View;

import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * Close button of MainActivity's panels, chosen by kind. Kind 1 hides the camera controls of the
 * camera the panel was opened for.
 */
public final class CloseButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int cameraId;
    public final int kind;

    public CloseButtonListener(MainActivity activity, int cameraId, int kind) {
        this.activity = activity;
        this.cameraId = cameraId;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1:
                activity.showCameraControls(cameraId, false);
                break;
        }
    }
}
