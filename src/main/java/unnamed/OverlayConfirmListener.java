package unnamed;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.gallalio.android.usbdualcamera.InternalCameraOptionsView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * OK of the camera overlay dialog. Spinner entry 0 is "disable" and camera i is entry i + 1. The
 * options go into the service's overlay settings; a changed camera closes the old one and, unless
 * disabled, shows the overlay view, whose ready surface opens the new camera (SurfaceListener 0).
 */
public final class OverlayConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final InternalCameraOptionsView dialogView;
    public final int previousIndex;

    public OverlayConfirmListener(MainActivity activity, InternalCameraOptionsView dialogView, int previousIndex) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.previousIndex = previousIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        USBCameraService service = activity.cameraService;
        if (service == null) return;
        dialogView.saveOptions(service.audioLevelMeter);
        int index = dialogView.cameraSpinner.getSelectedItemPosition() - 1;
        if (index != previousIndex) {
            service.closeCamera2();
            service.cameraOverlayKey = index >= 0 && index < service.cameraFormats.size() ? service.cameraFormats.get(index).toString() : null;
            activity.prefs.edit().putString("camera_overlay_camera2key", service.cameraOverlayKey).commit();
        }
        if (TextUtils.isEmpty(service.cameraOverlayKey)) {
            activity.internalCameraView.setVisibility(View.GONE);
            return;
        }
        activity.internalCameraView.setVisibility(View.VISIBLE);
        if (activity.internalCameraReady && index != previousIndex) {
            service.openOverlayCamera();
        }
        activity.updateInternalCameraLayout();
    }
}
