package unnamed;

import android.content.DialogInterface;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamera.VideoFormatView;

/**
 * OK of the image size dialog: the cameras reopen at the picked size and rate. Kind 0 is a single
 * camera's own list, whose format is picked too; kind 1 the sizes common to all cameras, which
 * keep the current format.
 */
public final class SizeSelectionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final VideoFormatView formatView;
    public final Size currentSize;
    public final int kind;

    public SizeSelectionListener(MainActivity activity, VideoFormatView formatView, Size currentSize, int kind) {
        this.activity = activity;
        this.formatView = formatView;
        this.currentSize = currentSize;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        USBCameraService service = activity.cameraService;
        Size size = formatView.getSelectedSize();
        if (service == null || size == null) return;
        int format;
        switch (kind) {
            case 0:
                format = size.format;
                break;
            default:
                format = service.cameraMode;
                break;
        }
        if (size.width == currentSize.width && size.height == currentSize.height
                && format == currentSize.format && size.frameInterval == currentSize.frameInterval) {
            return;
        }
        service.postTask(new ResizeTask(service, size.width, size.height, format, size.frameInterval, false));
    }
}
