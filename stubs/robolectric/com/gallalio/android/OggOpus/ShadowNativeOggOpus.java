// Stands in for the native library "opus-jni" behind OggOpus.NativeOggOpus (the same encoder
// natives as Codec): the same Ogg Opus stream as ShadowCodec.
package com.gallalio.android.OggOpus;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeOggOpus.class, isInAndroidSdk = false)
public class ShadowNativeOggOpus {
    private ShadowCodec.OggOpusStream stream;

    @Implementation
    protected long initEncoder(int sampleRate, int channels) {
        stream = ShadowCodec.OggOpusStream.open(sampleRate, channels);
        return stream == null ? 0 : 1;
    }

    @Implementation
    protected void destroyEncoder(long handle) {
        stream = null;
    }

    @Implementation
    protected ByteBuffer encode(long handle, ByteBuffer pcm, int size) {
        return stream == null ? null : stream.encode(pcm, size);
    }

    @Implementation
    protected ByteBuffer getOggHeader(long handle) {
        return stream == null ? null : stream.header();
    }
}
