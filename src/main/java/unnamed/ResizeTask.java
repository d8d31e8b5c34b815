package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Reopens the service's cameras at a size, format (fourcc) and frame interval, on the service's
 * worker; swap exchanges the two cameras' slots.
 */
public final class ResizeTask implements Runnable {
    public final USBCameraService service;
    public final int width;
    public final int height;
    public final int format;
    public final long interval;
    public final boolean swap;

    public ResizeTask(USBCameraService service, int width, int height, int format, long interval, boolean swap) {
        this.service = service;
        this.width = width;
        this.height = height;
        this.format = format;
        this.interval = interval;
        this.swap = swap;
    }

    @Override
    public final void run() {
        service.startCameraPipeline(width, height, format, interval, swap);
    }
}
