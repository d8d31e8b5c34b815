// Stand-in for the native library "USBVideo" behind SuperCamera: a vendor camera with a fixed
// 1280x720 MJPEG output at 30 fps, whose preview is PatternCamera's moving test pattern, drawn
// into the preview display.
package com.gallalio.android.USBVideo;

import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SuperCamera.class, isInAndroidSdk = false)
public class ShadowSuperCamera {
    private static final Map<Long, PatternCamera> cameras = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    /** A handle for the device behind fd, or 0 when there is none. */
    @Implementation
    protected static long nativeCreate(int fd) {
        if (fd < 0)
            return 0;
        final PatternCamera c = new PatternCamera();
        c.width = 1280;
        c.height = 720;
        c.interval = 333333;
        final long id = lastId.incrementAndGet();
        cameras.put(id, c);
        return id;
    }

    @Implementation
    protected static int nativeStartPreview(long id) {
        final PatternCamera c = cameras.get(id);
        if (c == null)
            return ShadowUVCCamera.ERROR_INVALID_PARAM;
        c.start();
        return 0;
    }

    @Implementation
    protected static int nativeSetFrameCallback(long id, IFrameCallback callback) {
        final PatternCamera c = cameras.get(id);
        if (c == null)
            return ShadowUVCCamera.ERROR_INVALID_PARAM;
        c.frameCallback = callback;
        return 0;
    }

    @Implementation
    protected static int nativeSetPreviewDisplay(long id, Surface surface) {
        final PatternCamera c = cameras.get(id);
        if (c == null)
            return ShadowUVCCamera.ERROR_INVALID_PARAM;
        c.preview = surface;
        return 0;
    }

    @Implementation
    protected static void nativeStopPreview(long id) {
        final PatternCamera c = cameras.get(id);
        if (c != null)
            c.stop();
    }

    @Implementation
    protected static void nativeDestroy(long id) {
        final PatternCamera c = cameras.remove(id);
        if (c != null)
            c.stop();
    }

    @Implementation
    protected static int nativeGetOutputWidth(long id) {
        final PatternCamera c = cameras.get(id);
        return c != null ? c.outputWidth() : 0;
    }

    @Implementation
    protected static int nativeGetOutputHeight(long id) {
        final PatternCamera c = cameras.get(id);
        return c != null ? c.outputHeight() : 0;
    }

    @Implementation
    protected static void nativeSetFrameOutputFlip(long id, boolean flipX, boolean flipY) {
        final PatternCamera c = cameras.get(id);
        if (c != null) {
            c.flipX = flipX;
            c.flipY = flipY;
        }
    }

    @Implementation
    protected static void nativeSetOutputRotate(long id, int rotate) {
        final PatternCamera c = cameras.get(id);
        if (c != null)
            c.rotate = rotate & 3;
    }
}
