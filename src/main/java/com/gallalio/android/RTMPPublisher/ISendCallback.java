package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

/**
 * Receives FlvPublisher's output: the metadata tag and the video and audio sequence-header tags
 * (written once to each new client before its first key frame), then the tag of one frame.
 */
public interface ISendCallback {
    void onSend(ByteBuffer header, ByteBuffer videoHeader, ByteBuffer audioHeader, ByteBuffer frame, boolean keyFrame);
}
