package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Work a callback hands to the service's worker thread, picked by kind. Kind 7: a UVC camera's
 * error, from its error callback (TaggedHolder types 14 and 17), shown with reportCameraError.
 */
public final class CallbackTask implements Runnable {
    public final TaggedHolder holder;
    public final int code;
    public final String message;
    public final int kind;

    public CallbackTask(TaggedHolder holder, int code, String message, int kind) {
        this.holder = holder;
        this.code = code;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7:
                USBCameraService.reportCameraError((USBCameraService) this.holder.target, this.code, this.message);
                return;
            default:
                return;
        }
    }
}
