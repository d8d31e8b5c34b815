/*
 * Streams encoded video and ADTS audio through a native session whose handle is created in the
 * constructor and destroyed in finalize. startPublish stores the stream settings, starts the
 * native session and resets the timing state that the two send methods share. Video is dropped
 * until the first keyframe arrives, and audio is dropped until video has started. Timestamps are
 * microseconds measured from baseTimeUs. restart replays the stored settings through startPublish.
 */
package com.gallalio.android.RTMPPublisher;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

import unnamed.LivePublisher;

public final class SRTPublisher extends LivePublisher
{
    static
    {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    /**
     * Returned by nativeCreate and passed to every native call; finalize destroys it.
     */
    public final long nativeHandle;
    public long baseTimeUs = 0;
    public long audioFrameDurationUs = 0;
    public long lastAudioTimeUs = 0;
    public boolean videoStarted = false;
    public int videoWidth, videoHeight, videoBitrate, audioSampleRate, audioChannels;

    @Override
    public final void restart()
    {
        // startPublish returns early while the native session reports running, so this only takes
        // effect once the session has stopped.
        startPublish(url, videoWidth, videoHeight, videoBitrate, audioSampleRate, audioChannels);
    }

    @Override
    public final void stop() {
        nativeStopPublish(nativeHandle);
    }

    public final boolean isRunning() {
        return nativeIsRunning(nativeHandle);
    }

    public final void sendVideoPacket(ByteBuffer data, int size, long pts, boolean keyFrame)
    {
        if (!nativeIsRunning(nativeHandle))
            return;
        if(!videoStarted && !keyFrame) // Drop video until the first keyframe
            return;
        videoStarted = true;

        // pts is offset by the start clock and floored at zero, so frames stamped before the start
        // are sent at 0. Example: baseTimeUs 5,000,000 and pts 4,990,000 give 0.
        final long ts = Math.max(pts - baseTimeUs, 0);

        nativeSendH26XPacket(nativeHandle, data, size, keyFrame, ts);
    }

    public final void sendAudioPacket(ByteBuffer data, int size)
    {
        if (!nativeIsRunning(nativeHandle) || !videoStarted)
            return;

        // Audio is stamped with the current clock, not an encoder pts.
        long ts = RTMPPublisher.nativeMicroTime() - baseTimeUs;
        // A packet arriving less than one frame after the last one is pushed to exactly one frame
        // later. Example: at 48000 Hz a frame lasts 21333 µs, so a last stamp of 100000 and a new
        // stamp of 110000 become 121333. The first packet, with lastAudioTimeUs at 0, is sent
        // unchanged.
        if(lastAudioTimeUs > 0 && ts - lastAudioTimeUs <= audioFrameDurationUs)
            ts = lastAudioTimeUs + audioFrameDurationUs;

        lastAudioTimeUs = ts;
        nativeSendAdtsPacket(nativeHandle, data, size, ts);
    }

    public final void startPublish(String url, int width, int height, int videoBr, int audioSr, int audioCh)
    {
        // While running, the call is ignored and the stored parameters stay as they were.
        if (nativeIsRunning(nativeHandle)) {
            return;
        }
        this.url = url;
        videoWidth = width;
        videoHeight = height;
        videoBitrate = videoBr;
        audioSampleRate = audioSr;
        audioChannels = audioCh;

        publishing = true;
        // If audioSr or audioCh is not positive, audioFrameDurationUs keeps its previous value.
        nativeStartPublish(nativeHandle, url, width, height, videoBr, audioSr, audioCh);
        // Duration of one AAC frame (1024 samples) in microseconds
        if (audioSr > 0 && audioCh > 0)
            audioFrameDurationUs = 1024L * 1000000L / audioSr;
        // The base is read after the native start, so both send methods measure time from this
        // point.
        baseTimeUs = RTMPPublisher.nativeMicroTime();
        lastAudioTimeUs = 0;
        videoStarted = false;
    }

    @Override
    public final void finalize() {
        // reset clears the flags and pending handler work before the error callback is detached
        // and the handle destroyed.
        reset();
        nativeSetErrorCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
    }

    public SRTPublisher() {
        nativeHandle = nativeCreate();
        nativeSetErrorCallback(nativeHandle, errorCallback);
    }

    public final void reset() {
        publishing = false;
        restarting = false;
        // Passing null removes every pending callback and message on the handler, so no queued
        // work runs after a reset.
        handler.removeCallbacksAndMessages(null);
        nativeStopPublish(nativeHandle);
    }

    private static native long nativeCreate();
    private static native boolean nativeStartPublish(long h, String url, int width, int height, int videoBr, int audioSr, int audioCh);
    private static native void nativeStopPublish(long h);
    private static native void nativeSetErrorCallback(long h, IErrorCallback cb);
    private static native void nativeDestroy(long h);
    @FastNative
    private static native boolean nativeIsRunning(long h);
    @FastNative
    private static native void nativeSendAdtsPacket(long h, ByteBuffer data, int size, long timestamp);
    @FastNative
    private static native void nativeSendH26XPacket(long h, ByteBuffer data, int size, boolean key, long timestamp);
    @FastNative
    private static native void nativeSendH26XAVCCPacket(long h, ByteBuffer data, int size, boolean key, long timestamp);
}
