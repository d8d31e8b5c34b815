package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * OK of MainActivity's prompts, chosen by kind. Kind 5 (target the activity): start the HTTP
 * server although the network is cellular. Kind 9 (target the status receiver, extra the "don't
 * show again" box): the USB audio prompt is not shown again when the box is ticked.
 */
public final class DontShowPromptListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;
    public final Object extra;

    public DontShowPromptListener(Object target, int kind, Object extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 5: {
                USBCameraService service = ((MainActivity) target).cameraService;
                if (service != null && service.httpServer != null) {
                    service.httpServer.startServer();
                }
                break;
            }
            case 9:
                if (((CheckBox) extra).isChecked()) {
                    ((CameraStatusReceiver) target).activity.prefs.edit().putBoolean("show_usb_audio_prompt", false).commit();
                }
                break;
        }
    }
}
