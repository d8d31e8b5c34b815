package com.gallalio.android.USBAudio;

import java.nio.ByteBuffer;

/**
 * Receives each block of captured PCM; the buffer holds exactly the block's bytes.
 */
public interface IAudioCallback {
    void onAudio(ByteBuffer buffer);
}
