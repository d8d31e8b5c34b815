/*
 * Timer task that advances the service's recordSeconds counter on each run while recording is not
 * paused. When the counter reaches a multiple of sixty times the selected frame rate, it posts
 * rightFrameSink to the main thread. Every run then sends a status update.
 */
package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.TimerTask;

public final class CameraTickTask extends TimerTask {
    public final boolean dualMode;
    public final USBCameraService service;

    public CameraTickTask(USBCameraService service, boolean dualMode) {
        super();
        this.service = service;
        this.dualMode = dualMode;
    }

    @Override
    public final void run() {
        USBCameraService service = this.service;
        if (!service.isRecordingPaused()) {
            // The counter is only incremented when not paused, so paused ticks are not counted.
            int count = service.recordSeconds + 1;
            service.recordSeconds = count;
            // This skips the interval check when the counter was negative before the increment or
            // has wrapped.
            if (count > 0) {
                int frameRate;
                if (this.dualMode) {
                    frameRate = service.frameRateSecondary;
                } else {
                    frameRate = service.frameRateMain;
                }
                // Fires once every (frameRate * 60) ticks
                if (frameRate > 0 && count % (frameRate * 60) == 0) {
                    service.runOnMainThread(service.rightFrameSink);
                }
            }
        }
        // This runs on every tick, paused or not, always with arguments 23 and -1.
        service.sendStatusUpdate(23, -1);
    }
}
