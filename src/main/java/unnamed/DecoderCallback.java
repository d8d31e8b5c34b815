package unnamed;

import android.media.Image;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;

/**
 * Takes the pictures a HardwareDecoder decodes from a camera's H.264 or HEVC stream and feeds them
 * back into that camera's frame path (addImageFrame: planes, row and pixel strides, crop, size),
 * as the software decoder's frames go. A collected camera drops them.
 */
public final class DecoderCallback {
    public final WeakReference<UVCCamera> cameraRef;
    public final USBCameraService service;

    public DecoderCallback(UVCCamera camera, USBCameraService service) {
        this.cameraRef = new WeakReference<>(camera);
        this.service = service;
    }

    public final void onImage(Image image, long timestampUs) {
        final UVCCamera cam = this.cameraRef.get();
        if (cam == null) {
            return;
        }
        final Image.Plane[] planes = image.getPlanes();
        cam.addImageFrame(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride(),
                planes[0].getPixelStride(), planes[1].getPixelStride(), planes[2].getPixelStride(),
                image.getCropRect().left, image.getCropRect().top, image.getCropRect().width(), image.getCropRect().height(),
                timestampUs);
    }
}
