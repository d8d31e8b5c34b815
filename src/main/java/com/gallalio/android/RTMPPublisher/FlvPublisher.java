/*
 * Drives a native publisher held by a handle, with no URL. A send callback can be registered with
 * the native side. The flow is start, then one set*Metadata call that sends metadata and codec
 * headers, then video and audio packets, then stop. The headerSent and ready flags gate this flow,
 * and start and reset clear them. Audio timestamps are generated here from nativeMicroTime and
 * spaced at least one frame apart.
 */
package com.gallalio.android.RTMPPublisher;

import android.util.Log;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public final class FlvPublisher
{
    public final long handle;
    public boolean headerSent;
    public boolean ready;

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    private static native long nativeCreate();
    @FastNative private static native boolean nativeIsRunning(long handle);
    private static native boolean nativeStartPublish(long handle);
    private static native void nativeStopPublish(long handle);
    private static native void nativeSetMetaPacket(long handle, int width, int height, int fps, int bitrate, int codec);
    private static native void nativeSetAACHeader(long handle, int sampleRate, int channelCount);
    private static native void nativeSetHEVCHeader(long handle, ByteBuffer vpsSpsPps, int size);
    private static native void nativeSetH264Header(long handle, ByteBuffer spsPps, int size);
    private static native void nativeSetAV1Header(long handle, ByteBuffer sequenceHeader, int size);
    @FastNative private static native void nativeSendAV1Packet(long handle, ByteBuffer av1Buffer, int bufferSize, boolean keyFrame, long dts);
    @FastNative private static native void nativeSendH264AVCCPacket(long handle, ByteBuffer avccBuffer, int bufferSize, boolean keyFrame, long dts);
    @FastNative private static native void nativeSendHEVCHVCCPacket(long handle, ByteBuffer hvccBuffer, int bufferSize, boolean keyFrame, long dts);
    @FastNative private static native void nativeSendAdtsPacket(long handle, ByteBuffer aacBuffer, int bufferSize, long dts);
    private static native void nativeDestroy(long handle);
    private static native void nativeSetSendCallback(long handle, ISendCallback callback);
    private static native void nativeSetErrorCallback(long handle, IErrorCallback callback);

    /**
     * Builds the 13 bytes that open an FLV stream. They are the three signature letters, version
     * 1, and a flags byte with 0x04 for audio and 0x01 for video. Then comes the header length 9
     * as a big-endian 32-bit value, followed by a zero 32-bit previous-tag-size field. With audio
     * the flags byte is 0x05, without it 0x01.
     */
    public static byte[] createFlvHeader(boolean hasAudio) {
        byte[] flvHeader = new byte[13];
        flvHeader[0] = 'F';
        flvHeader[1] = 'L';
        flvHeader[2] = 'V';
        flvHeader[3] = 0x01;
        flvHeader[4] |= 0x00;
        if (hasAudio) {
            flvHeader[4] |= 0x04;
        }
        flvHeader[4] |= 0x01;
        flvHeader[5] = 0x00;
        flvHeader[6] = 0x00;
        flvHeader[7] = 0x00;
        flvHeader[8] = 0x09;
        flvHeader[9] = 0;
        flvHeader[10] = 0;
        flvHeader[11] = 0;
        flvHeader[12] = 0;
        return flvHeader;
    }

    public final void setSendCallback(ISendCallback jni)
    {
        nativeSetSendCallback(handle, jni);
    }

    public FlvPublisher()
    {
        headerSent = false;
        ready = false;
        handle = nativeCreate();
    }

    @Override
    public final void finalize()
    {
        long handle = this.handle;
        // Both callbacks are detached before the native object is destroyed. After this the handle
        // no longer refers to a live object, and no other method may run.
        nativeSetSendCallback(handle, null);
        nativeSetErrorCallback(handle, null);
        nativeDestroy(handle);
        Log.w("FlvPublisher", "close FlvPublisher");
    }

    public final void start()
    {
        long handle = this.handle;
        if (nativeIsRunning(handle)) return;
        headerSent = false;
        ready = false;
        nativeStartPublish(handle);
    }

    public final void stop()
    {
        nativeStopPublish(handle);
    }

    /**
     * Clearing the flags lets the next set*Metadata call send metadata and headers again. Until it
     * does, the send methods drop every packet.
     */
    public final void reset()
    {
        headerSent = false; // reset header
        ready = false;
    }

    /**
     * Spacing applied to audio timestamps, set in the metadata step. It keeps its previous value
     * when that step skips the audio header.
     */
    public long audioFrameDuration = 0;
    public long lastAudioTimestamp = 0;

    /**
     * The do/while(false) lets the guard break out without sending anything when the native side
     * is not running or the header has already gone. The codec value passed is 2 here, 1 in the
     * HEVC method and 0 in the H.264 method.
     */
    public final void setAv1Metadata(ByteBuffer sequenceHeader, int size, int width, int height, int fps, int bitrate) {
        final long handle = this.handle;
        do {
            if (!nativeIsRunning(handle) || headerSent)
                break;

            headerSent = true;

            nativeSetMetaPacket(this.handle, width, height, fps, bitrate, 2);

            // A zero width or height skips the video header. A zero fps or bitrate skips the audio
            // header and leaves audioFrameDuration unchanged.
            if (width > 0 && height > 0) {
                nativeSetAV1Header(handle, sequenceHeader, size);
            }

            if (fps > 0 && bitrate > 0) {
                nativeSetAACHeader(handle, fps, bitrate);
                // The value is 1024 * 1000000 divided by fps; 44100 gives 1024000000 / 44100 =
                // 23219 after integer division. The fps > 0 check keeps the division from hitting
                // zero.
                audioFrameDuration = (1024 * 1000000L) / fps;
            }

            lastAudioTimestamp = 0L;

            // ready is set only after every header call, so no packet goes out ahead of them.
            ready = true;

        } while (false);
    }

    public final void setHevcMetadata(ByteBuffer vpsSpsPps, int size, int width, int height, int fps, int bitrate)
    {
        final long handle = this.handle;
        do {
            if (!nativeIsRunning(handle) || headerSent)
                break;

            headerSent = true;

            nativeSetMetaPacket(this.handle, width, height, fps, bitrate, 1);

            if (width > 0 && height > 0) {
                nativeSetHEVCHeader(handle, vpsSpsPps, size);
            }

            if (fps > 0 && bitrate > 0) {
                nativeSetAACHeader(handle, fps, bitrate);
                audioFrameDuration = (1024 * 1000000L) / fps;
            }

            lastAudioTimestamp = 0L;

            ready = true;

        } while (false);
    }

    public final void setH264Metadata(ByteBuffer spsPps, int size, int width, int height, int fps, int bitrate)
    {
        final long handle = this.handle;
        do {
            if (!nativeIsRunning(handle) || headerSent)
                break;

            headerSent = true;

            nativeSetMetaPacket(this.handle, width, height, fps, bitrate, 0);

            if (width > 0 && height > 0) {
                nativeSetH264Header(handle, spsPps, size);
            }

            if (fps > 0 && bitrate > 0) {
                nativeSetAACHeader(handle, fps, bitrate);
                audioFrameDuration = (1024 * 1000000L) / fps;
            }

            lastAudioTimestamp = 0L;

            ready = true;

        } while (false);
    }

    public final void sendAV1Packet(ByteBuffer packet, int size, long dts, boolean keyFrame) {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;
        // Negative timestamps are clamped to 0. Otherwise dts is passed through unchanged, with no
        // start offset subtracted.
        dts = Math.max(dts, 0);
        nativeSendAV1Packet(handle, packet, size, keyFrame, dts);
    }

    public final void sendHevcPacket(ByteBuffer packet, int size, long dts, boolean keyFrame)
    {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;
        dts = Math.max(dts, 0);
        nativeSendHEVCHVCCPacket(handle, packet, size, keyFrame, dts);
    }

    public final void sendH264Packet(ByteBuffer packet, int size, long dts, boolean keyFrame)
    {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;
        dts = Math.max(dts, 0);
        nativeSendH264AVCCPacket(handle, packet, size, keyFrame, dts);
    }

    public final void sendAdtsPacket(ByteBuffer packet, int size)
    {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;
        long dts = RTMPPublisher.nativeMicroTime();
        // Keeps audio timestamps increasing by at least one frame. If the clock shows no more than
        // one frame since the last packet, the last time plus one frame is used instead. For
        // example, last 1000000, frame 23219 and clock 1010000 give 1023219. A lastAudioTimestamp
        // of 0 counts as no previous packet.
        if (lastAudioTimestamp > 0 && (dts - lastAudioTimestamp) <= audioFrameDuration) {
            dts = lastAudioTimestamp + audioFrameDuration;
        }
        lastAudioTimestamp = dts;
        nativeSendAdtsPacket(handle, packet, size, dts);
    }
}
