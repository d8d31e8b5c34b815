package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Redraws a camera's OSD overlay on the service's executor, off the frame thread. The primary
 * camera's callback (mode 0) draws osdLeft with camera1Name, and with both cameras also osdDual
 * with pairName; the secondary's draws osdRight with camera2Name, or osdLeft while it runs
 * alone. The time since the last draw sets how far scrolling text moves: one step per 30 ms.
 */
public final class FrameAnalysisTask implements Runnable {
    public final UsbCameraFrameCallback callback;
    public final int width;
    public final int height;
    public final long elapsed;

    public FrameAnalysisTask(UsbCameraFrameCallback callback, int width, int height, long elapsed) {
        this.callback = callback;
        this.width = width;
        this.height = height;
        this.elapsed = elapsed;
    }

    public FrameAnalysisTask(UsbCameraFrameCallback callback, long elapsed, int width, int height) {
        this(callback, width, height, elapsed);
    }

    @Override
    public final void run() {
        USBCameraService service = this.callback.service;
        if (this.callback.mode == 0) {
            service.drawOverlay(service.osdLeft, service.camera1Name, this.width, this.height, this.elapsed / 30f);
            if (service.hasBothCameras()) {
                service.drawOverlay(service.osdDual, service.pairName, this.width, this.height, this.elapsed / 30f);
            }
        } else {
            service.drawOverlay(service.primaryCamera == null ? service.osdLeft : service.osdRight, service.camera2Name, this.width, this.height, this.elapsed / 30f);
        }
    }
}
