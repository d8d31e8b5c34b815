/*
 * Handles new-image callbacks from an ImageReader according to the dispatch mode fixed at
 * construction. Mode 0 copies the frame rotated into the main LevelMeter's target, and any other
 * mode hands it to the secondary meter. Both paths take only the newest image, use it only while
 * the service streams or its motion detector runs, and then close it.
 */
package unnamed;

import android.media.Image;
import android.media.ImageReader;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.concurrent.locks.ReentrantLock;

public final class UsbImageListener implements ImageReader.OnImageAvailableListener {

    public final USBCameraService service;
    public final int dispatchMode;

    private synchronized void handleYuvImage(final ImageReader reader){
        final Image img = reader.acquireLatestImage();
        if (img == null) return;
        if(service.isStreaming() || service.motionDetector.isRunning()) {
            final LevelMeter rotator = service.audioLevelMeter;
            final ReentrantLock lock = rotator.lock;
            // tryLock drops this frame rather than waiting when another thread holds the meter's
            // lock.
            if (lock.tryLock()) {
                try {
                    final int width = img.getWidth();
                    final int height = img.getHeight();
                    final int rotation = rotator.rotation;
                    LevelMeter.copyRotated(img,
                            rotator.obtainTarget(width, height, rotation == 1 || rotation == 3),
                            rotator.rotation);
                } finally {
                    lock.unlock();
                }
            }
        }

        // Closing returns the buffer to the ImageReader's fixed pool, whether or not the frame was
        // used.
        img.close();
    }

    private synchronized void handleRawImage(final ImageReader reader){
        final Image img = reader.acquireLatestImage();
        if (img == null) return;
        if(service.isStreaming() || service.motionDetector.isRunning())
            service.audioLevelMeterSecondary.update(img);

        img.close();
    }

    public UsbImageListener(USBCameraService service, int dispatchMode) {
        this.dispatchMode = dispatchMode;
        this.service = service;
    }

    @Override
    public final void onImageAvailable(final ImageReader reader) {
        switch(dispatchMode){
            case 0:handleYuvImage(reader);break;
            default:handleRawImage(reader);break;
        }
    }
}
