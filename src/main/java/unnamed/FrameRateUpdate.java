package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Posted on the main thread when a camera reports its frame rate and "disp_fps" is on: sends it
 * as status 21 for the camera slot (0 primary, 1 secondary).
 */
public final class FrameRateUpdate implements Runnable {
    public final UsbCameraFrameCallback callback;
    public final float frameRate;
    public final int slot;

    public FrameRateUpdate(UsbCameraFrameCallback callback, float frameRate, int slot) {
        this.callback = callback;
        this.frameRate = frameRate;
        this.slot = slot;
    }

    @Override
    public final void run() {
        USBCameraService.broadcastFps(this.callback.service, this.slot, this.frameRate);
    }
}
