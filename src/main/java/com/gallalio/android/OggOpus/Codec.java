/*
 * Wraps a native Opus encoder from the opus-jni library, which the static block loads. openEncoder
 * creates the encoder and stores its handle. encodeFrame and getHeader pass that handle to native
 * code and return the resulting ByteBuffer. closeEncoder frees the encoder. Call open first, then
 * encode or header, then close.
 */
package com.gallalio.android.OggOpus;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public class Codec {
    /**
     * Native encoder handle; it is 0 before openEncoder and again after closeEncoder.
     */
    public long encoderHandle;

    @FastNative
    private native ByteBuffer decode(long handle, byte[] data, int length);

    private native void destroyDecoder(long handle);

    private native void destroyEncoder(long handle);

    @FastNative
    private native ByteBuffer encode(long handle, ByteBuffer byteBuffer, int length);

    private native int getChannelCount(long handle);

    private native ByteBuffer getOggHeader(long handle);

    private native int getSampleRate(long handle);

    private native long initDecoder();

    private native long initEncoder(int sampleRate, int channels);

    static {
        System.loadLibrary("opus-jni");
    }

    public final void openEncoder(int sampleRate, int channels) {
        this.encoderHandle = initEncoder(sampleRate, channels);
    }

    public final synchronized void closeEncoder() {
        destroyEncoder(this.encoderHandle);
        this.encoderHandle = 0L;
    }

    public final synchronized ByteBuffer encodeFrame(ByteBuffer byteBuffer, int length) {
        return encode(this.encoderHandle, byteBuffer, length);
    }

    public final synchronized ByteBuffer getHeader() {
        return getOggHeader(this.encoderHandle);
    }
}
