package unnamed;

import com.gallalio.android.OpenCV.MotionDetection;

/**
 * One detection on the motion detector's single-thread executor: it runs over the downscaled
 * luminance that submitFrame left in scaledBuffer, then clears processing so submitFrame queues
 * the next frame. MotionDetection creates only kind 0.
 */
public final class DetectionTask implements Runnable {
    public final int width;
    public final int height;
    public final int kind;
    public final MotionDetection detection;

    public DetectionTask(int width, int height, int kind, MotionDetection detection) {
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.detection = detection;
    }

    @Override
    public final void run() {
        MotionDetection detection = this.detection;
        try {
            MotionDetection.detectFrame(detection, detection.scaledBuffer, this.width, this.height);
        } finally {
            detection.processing = false;
        }
    }
}
