// Stands in for the native library "motiondetection" (OpenCV) behind OpenCV.MotionDetection:
// frame differencing of the downscaled luminance against the previous frame.
package com.gallalio.android.OpenCV;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MotionDetection.class, isInAndroidSdk = false)
public class ShadowMotionDetection {
    /** A pixel has changed when its luminance moved by more than this. */
    private static final int PIXEL_THRESHOLD = 25;
    /**
     * A frame shows motion when more than this share of its pixels changed; the test pattern's
     * moving square changes a little under 1 % of them from one frame to the next.
     */
    private static final double AREA_THRESHOLD = 0.005;

    private byte[] previous;

    @Implementation
    protected long createMotionDetector() {
        previous = null;
        return 1;
    }

    @Implementation
    protected void destroyMotionDetector(long handle) {
        previous = null;
    }

    @Implementation
    protected boolean detectFrameNV21(long handle, ByteBuffer luma, int width, int height) {
        byte[] current = new byte[width * height];
        for (int i = 0; i < current.length; i++) current[i] = luma.get(i);
        byte[] last = previous;
        previous = current;
        // The first frame, or the first after a size change, only becomes the reference.
        if (last == null || last.length != current.length) return false;
        int changed = 0;
        for (int i = 0; i < current.length; i++) {
            if (Math.abs((current[i] & 0xff) - (last[i] & 0xff)) > PIXEL_THRESHOLD) changed++;
        }
        return changed > current.length * AREA_THRESHOLD;
    }
}
