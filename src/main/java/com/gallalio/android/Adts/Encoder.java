package com.gallalio.android.Adts;

import java.nio.ByteBuffer;

/**
 * Java wrapper around one native AAC-LC encoder addressed through handle: 16-bit PCM in, ADTS
 * frames out, one frame per getOutput call until none is left.
 */
public class Encoder
{
    public long handle;

    static {
        System.loadLibrary("adts");
    }

    private native long openEncoder(int sampleRate, int channels);
    private native void closeEncoder(long handle);
    private native void encodePcm(long handle, ByteBuffer pcm, int length);
    private native ByteBuffer nextFrame(long handle);

    public final synchronized void open(int sampleRate, int channels) {
        handle = openEncoder(sampleRate, channels);
    }

    public final boolean isOpen() {
        return handle != 0;
    }

    /** Queues length bytes of interleaved 16-bit PCM; complete frames wait for getOutput. */
    public final synchronized void encode(ByteBuffer pcm, int length) {
        if (handle != 0) encodePcm(handle, pcm, length);
    }

    /** The next ADTS frame, or null when none is waiting. */
    public final synchronized ByteBuffer getOutput() {
        return handle == 0 ? null : nextFrame(handle);
    }

    /** Safe to call when not open; the next open starts a fresh encoder. */
    public final synchronized void close() {
        if (handle != 0) closeEncoder(handle);
        handle = 0;
    }
}
