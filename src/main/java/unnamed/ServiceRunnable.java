package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Steps the service posts to the main thread or its worker, picked by kind:
 * 0 (main thread, the last camera has closed): the Camera2 overlay and the screen overlay sit on
 *   a camera picture, so both are released;
 * 1 (main thread, before startCameraPipeline reopens every camera): the Camera2 overlay camera is
 *   closed, since its capture size follows the preview size; CameraServiceTask 1 reopens it;
 * 8 (worker, releaseCameras): the UVC cameras are closed, primary then secondary;
 * 12 (worker, scheduleRefresh): the foreground notification is posted again, so its service
 *   types follow what is still running (for example no projection after the screen capture
 *   ends).
 */
public final class ServiceRunnable implements Runnable {
    public final USBCameraService service;
    public final int kind;

    public ServiceRunnable(USBCameraService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        USBCameraService service = this.service;
        switch (kind) {
            case 0:
                service.closeCamera2();
                service.releaseScreenCapture();
                return;
            case 1:
                service.closeCamera2();
                return;
            case 8:
                service.stopPrimaryPipeline();
                service.stopSecondaryPipeline();
                return;
            case 12:
                service.startForegroundNotification();
                return;
            default:
                return;
        }
    }
}
