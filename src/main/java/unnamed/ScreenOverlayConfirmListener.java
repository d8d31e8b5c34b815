package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.media.projection.MediaProjectionManager;
import android.view.View;

import com.gallalio.android.usbdualcamera.InternalCameraOptionsView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * OK of the screen overlay dialog. The options go into the service's screen-overlay settings. The
 * switch turned on asks for screen capture (the result, request 30, starts the overlay); turned
 * off it ends the capture; left on it relayouts the overlay.
 */
public final class ScreenOverlayConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final InternalCameraOptionsView dialogView;
    public final boolean running;

    public ScreenOverlayConfirmListener(MainActivity activity, InternalCameraOptionsView dialogView, boolean running) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.running = running;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        USBCameraService service = activity.cameraService;
        if (service == null) return;
        dialogView.saveOptions(service.audioLevelMeterSecondary);
        boolean wanted = dialogView.screenSwitch.isChecked();
        if (wanted && !running) {
            MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.internalScreenView.setVisibility(View.VISIBLE);
            activity.startActivityForResult(manager.createScreenCaptureIntent(), 30);
        } else if (!wanted && running) {
            service.releaseScreenCapture();
            activity.internalScreenView.setVisibility(View.GONE);
        } else if (wanted) {
            activity.layoutScreenView();
        }
    }
}
