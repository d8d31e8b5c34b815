/*
 * Wraps a native Ogg Opus encoder held as a long handle: create stores the handle, encodeBuffer
 * and fetchHeader pass it to native code, and release destroys it. A handle of 0 means no active
 * encoder.
 */
package com.gallalio.android.OggOpus;

import java.nio.ByteBuffer;

public class NativeOggOpus {

    static {
        // The native methods resolve against this library, so it is loaded when the class
        // initializes, before any of them can run.
        System.loadLibrary("opus-jni");
    }

    //-----------------------------------------NATIVE FUNCTIONS-------------------------------------------//
    private native long initEncoder(int samplerate, int channels);
    private native void destroyEncoder(long enc);
    private native ByteBuffer encode(long enc, ByteBuffer pcm_data, int size);
    private native ByteBuffer getOggHeader(long enc);
    //-----------------------------------------PUBLIC FUNCTIONS-------------------------------------------//
    private long encoderHandle = 0;
    private long unusedHandle = 0;
    public final void create(int samplerate, int channels) {
        encoderHandle = initEncoder(samplerate, channels);
    }
    public final synchronized ByteBuffer encodeBuffer(ByteBuffer data, int size) {
        // Returns null instead of calling native code before create or after release.
        return ((encoderHandle == 0) ? null : encode(encoderHandle, data, size));
    }
    public final synchronized void release() {
        if(encoderHandle != 0) destroyEncoder(encoderHandle);
        // Zeroing after destroy makes a second release a no-op and keeps encodeBuffer off a freed
        // encoder.
        encoderHandle = 0;
    }
    public final synchronized ByteBuffer fetchHeader() {
        return getOggHeader(encoderHandle);
    }
    public final boolean isEncoderActive() {
        return encoderHandle != 0;
    }
    //---------------------------------------------------------------------------------------------------//
}
