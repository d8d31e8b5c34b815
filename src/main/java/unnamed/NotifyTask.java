package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Tells the service about a change of the camera server, picked by kind:
 * 1 (target: the server) the server started (status 3) or stopped (status 11);
 * 2 (target: the service) an RTSP client prepared a stream: audio capture starts for it, or
 *   stops when nothing else needs it; then the clients changed (status 4).
 */
public final class NotifyTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean active;

    public NotifyTask(int kind, Object target, boolean active) {
        this.kind = kind;
        this.target = target;
        this.active = active;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                USBCameraService service = (USBCameraService) AppUtils.getReferent(((CameraHttpServer) target).serviceRef);
                if (service != null) {
                    service.sendStatusUpdate(active ? 3 : 11, -1);
                }
                return;
            }
            case 2: {
                USBCameraService service = (USBCameraService) target;
                if (active) {
                    service.startAudioCapture();
                } else {
                    service.stopAudioWhenIdle();
                }
                service.sendStatusUpdate(4, -1);
                return;
            }
            default:
                return;
        }
    }
}
