package unnamed;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.Collections;
import java.util.List;

/**
 * A task run on an executor with one int argument, picked by kind. Kind 7 (the service's
 * applyResolutionIndex, from the web page's size list) reopens the cameras at the size with that
 * index: in the list of sizes both cameras share while both are open, else in the sorted list of
 * every size of the one open camera, the same lists CameraHttpServer labels the page with. An
 * index outside the list changes nothing. Kind 5 (CameraHttpServer.restartRtsp, on the UPnP
 * manager's executor) deletes the port mapping of the RTSP port.
 */
public final class RtspStartTask implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public RtspStartTask(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7: {
                USBCameraService service = (USBCameraService) target;
                List sizes;
                if (service.primaryCamera != null && service.secondaryCamera != null) {
                    sizes = service.loadSizes();
                } else {
                    UVCCamera camera = service.primaryCamera != null ? service.primaryCamera : service.secondaryCamera;
                    if (camera == null) return;
                    sizes = camera.getSizesForFormat(-1);
                    Collections.sort(sizes, USBCameraService.sizeComparator);
                }
                if (value < 0 || value >= sizes.size()) return;
                Size size = (Size) sizes.get(value);
                long interval = size.frameInterval > 0L ? size.frameInterval : size.defaultFrameInterval;
                service.startCameraPipeline(size.width, size.height, size.format, interval, false);
                return;
            }
            case 5:
                // The RTSP server stopped: its port mapping on the router goes.
                ((UpnpManager) target).deletePortMapping(value);
                return;
            default:
                return;
        }
    }
}
