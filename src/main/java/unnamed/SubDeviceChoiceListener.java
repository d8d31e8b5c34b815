package unnamed;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * The sub-device chooser of a composite camera, chosen by kind. Kind 3: the picked sub device is
 * recorded for the device's key (the service connects to it from then on) and the cameras reopen
 * at their current size.
 */
public final class SubDeviceChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final UsbDevice device;
    public final int kind;

    public SubDeviceChoiceListener(MainActivity activity, UsbDevice device, int kind) {
        this.activity = activity;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 3: {
                USBCameraService.deviceIdCounts.put(USBCameraService.deviceKey(device), which);
                dialog.dismiss();
                USBCameraService service = activity.cameraService;
                if (service == null) return;
                UVCCamera camera = service.primaryCamera != null ? service.primaryCamera : service.secondaryCamera;
                Size size = camera != null ? camera.getCurrentSize() : null;
                if (size != null) {
                    service.postTask(new ResizeTask(service, size.width, size.height, service.cameraMode, service.frameInterval, false));
                }
                break;
            }
        }
    }
}
