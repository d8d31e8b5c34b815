/*
 * Wraps a native H.264 encoder held by a handle. open creates and configures it, encodeI420
 * encodes one I420 frame per call and returns the output buffer, and close or finalize releases
 * it. Key frames are forced from Java on a wall-clock schedule. All methods except open and
 * finalize are synchronized on the instance, so encoding, key frame requests and close never
 * interleave.
 */
package com.gallalio.android.OpenH264;

import dalvik.annotation.optimization.FastNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Encoder
{
    public long handle;

    static {
        System.loadLibrary("openh264");
        System.loadLibrary("openh264jni");
    }

    private native long createEncoder(int width, int height, int fps, int bitrate);
    private native void destroyEncoder(long handle);
    @FastNative private native boolean lastFrameIsKeyFrame(long handle);
    @FastNative private native ByteBuffer encodeFrameI420(long handle, ByteBuffer i420, int size, int pts, int killFrame);
    private native ByteBuffer getSpsPpsData(long handle);
    private native void forceIntraFrame(long handle);
    private native void setBitrate(long handle, int bitrate);

    public int keyFrameIntervalMs;
    public long lastKeyFrameTime;
    public int failCount;

    public final void open(int w, int h, int fps, int keyFrameInterval) {
        handle = createEncoder(w, h, fps,0);
        // The interval arrives in seconds and is kept in milliseconds, so 2 becomes 2000. Because
        // lastKeyFrameTime is reset to 0, the first encodeI420 call is far past the interval and
        // forces a key frame.
        keyFrameIntervalMs = keyFrameInterval * 1000;
        lastKeyFrameTime = 0;
        setBitrate(handle, 0);
    }

    public final synchronized void close() {
        destroyEncoder(handle);
        handle = 0;
    }

    public final synchronized ByteBuffer getSpsPps() {
        return getSpsPpsData(handle);
    }

    public final synchronized boolean isLastFrameKeyFrame() {
        return lastFrameIsKeyFrame(handle);
    }

    public final synchronized void requestKeyFrame() {
        forceIntraFrame(handle);
    }

    public final synchronized ByteBuffer encodeI420(ByteBuffer i420, int pts, int killFrame) {
        final long now = System.currentTimeMillis();

        // while failures are pending, force a key frame at most once a second;
        // otherwise force one every key frame interval
        if (failCount > 0) {
            if (now - lastKeyFrameTime > 1000) {
                --failCount;
                lastKeyFrameTime = now;
                requestKeyFrame();
            }
        } else if (now - lastKeyFrameTime > keyFrameIntervalMs) {
            lastKeyFrameTime = now;
            requestKeyFrame();
        }
        ((Buffer) i420).position(0);
        return encodeFrameI420(handle, i420, i420.remaining(), pts, killFrame);
    }

    @Override
    public final void finalize()
    {
        close();
    }
}
