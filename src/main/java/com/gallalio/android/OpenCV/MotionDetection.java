/*
 * Runs native motion detection on camera frames away from the caller's thread. submitFrame scales
 * a frame's luminance plane down to at most 640 pixels on its longer side and places it in a
 * reused direct buffer. It then queues a DetectionTask on a single-thread executor. detectFrame
 * runs the native check under this object's lock and posts detected motion through MotionHandler.
 * start must run before any frames are accepted.
 */
package com.gallalio.android.OpenCV;

import android.os.Message;

import com.gallalio.android.OpenH264.Decoder;

import dalvik.annotation.optimization.FastNative;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.DetectionTask;
import unnamed.MotionHandler;

public class MotionDetection {
    public static final int MSG_MOTION_DETECTED = 0;
    public WeakReference ownerRef;
    public ByteBuffer scaledBuffer;
    public long detectorHandle = 0;
    public final MotionHandler handler = new MotionHandler(this);
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set when a frame is accepted; while it is true, submitFrame drops incoming frames. start
     * clears it.
     */
    public volatile boolean processing = false;
    public int frameSkip = 15;
    /** Seconds a motion period lasts after the last motion (setting motion_timeout). */
    public int motionTimeout = 15;

    private native long createMotionDetector();

    private native void destroyMotionDetector(long handle);

    @FastNative
    private native boolean detectFrameNV21(long handle, ByteBuffer byteBuffer, int width, int height);

    public static void detectFrame(MotionDetection detection, ByteBuffer byteBuffer, int width, int height) {
        // Locking on the detection object uses the same monitor as the synchronized release, so
        // the native detector is not destroyed mid-call. The zero check inside the lock then skips
        // frames that arrive after release.
        synchronized (detection) {
            long handle = detection.detectorHandle;
            if (handle != 0) {
                try {
                    if (detection.detectFrameNV21(handle, byteBuffer, width, height)) {
                        // A detected motion posts MSG_MOTION_DETECTED with TRUE; any exception is swallowed and
                        // that frame counts as no motion.
                        Message message = detection.handler.obtainMessage(MSG_MOTION_DETECTED, Boolean.TRUE);
                        detection.handler.sendMessage(message);
                    }
                } catch (Exception unused) {
                }
            }
        }
    }

    public final void start() {
        // Repeated start calls do nothing while a detector exists. An executor that an earlier
        // release shut down is replaced.
        if (this.detectorHandle != 0) {
            return;
        }
        this.detectorHandle = createMotionDetector();
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        this.processing = false;
    }

    public final synchronized void release() {
        destroyMotionDetector(this.detectorHandle);
        this.detectorHandle = 0L;
        this.handler.removeMessages(10);
        this.executor.shutdown();
    }

    public final void submitFrame(ByteBuffer byteBuffer, int width, int height) {
        int scaledHeight;
        int scaledWidth;
        if (this.detectorHandle == 0 || this.processing) {
            return;
        }
        this.processing = true;
        // Downscale so that the longer side is at most 640 pixels
        if (width > height) {
            // For 1280x720, the width becomes 640 and the factor 0.5 gives a height of 360. For
            // 480x800, the height becomes 640 and the width 480*0.8 = 384. A factor capped at 1
            // keeps smaller frames unchanged.
            scaledWidth = Math.min(width, 640);
            scaledHeight = (int) (height * Math.min((1.0f * scaledWidth) / width, 1.0f));
        } else {
            int min = Math.min(height, 640);
            scaledHeight = min;
            scaledWidth = (int) (width * Math.min((1.0f * min) / height, 1.0f));
        }
        int scaledSize = scaledWidth * scaledHeight;
        ByteBuffer byteBuffer2 = this.scaledBuffer;
        // One byte per luminance pixel, so 640x360 needs 230400 bytes; the buffer is reallocated
        // only when that size changes.
        if (byteBuffer2 == null || byteBuffer2.capacity() != scaledSize) {
            this.scaledBuffer = ByteBuffer.allocateDirect(scaledSize);
        }
        Decoder.nativeScaleLuminanceBuffer(byteBuffer, width, width, height, this.scaledBuffer, scaledWidth, scaledWidth, scaledHeight);
        try {
            // A failed submission, such as one rejected by a shut-down executor, is ignored.
            this.executor.execute(new DetectionTask(scaledWidth, scaledHeight, 0, this));
        } catch (Exception unused) {
        }
    }

    public final boolean isRunning() {
        return this.detectorHandle != 0;
    }

    @Override
    public final void finalize() {
        release();
    }

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("motiondetection");
    }
}
