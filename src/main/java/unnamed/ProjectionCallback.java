package unnamed;

import android.media.projection.MediaProjection;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * The service's MediaProjection callback. When the system (or the user, from the status bar)
 * stops the projection, the screen capture and everything tied to it is released.
 */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final USBCameraService service;

    public ProjectionCallback(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        service.releaseCaptureResources();
    }
}
