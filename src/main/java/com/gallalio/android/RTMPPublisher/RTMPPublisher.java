/*
 * Publishes a live stream to an RTMP URL through a native handle, using the url, publishing,
 * restarting, handler and errorCallback members inherited from LivePublisher. The flow is
 * startPublish, then one set*Metadata call, then video and audio packets. The set*Metadata call
 * sends metadata, codec and audio headers and records the stream start time, and packet timestamps
 * are then made relative to that start. headerSent and ready gate this flow and are cleared on
 * each startPublish. stopPublish also clears the reconnect state, while stop and restart only stop
 * or restart the native session.
 */
package com.gallalio.android.RTMPPublisher;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

import unnamed.LivePublisher;

public final class RTMPPublisher extends LivePublisher {

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    @FastNative public static native long nativeMicroTime();
    @FastNative private static native boolean nativeIsRunning(long handle);
    @FastNative private static native void nativeSendMetaPacket(long handle, int width, int height, int fps, int bitrate, int codec);
    @FastNative private static native void nativeSendAACHeader(long handle, int sampleRate, int channelCount);
    @FastNative private static native void nativeSendAV1Header(long handle, ByteBuffer sequenceHeader, int size);
    @FastNative private static native void nativeSendHEVCHeader(long handle, ByteBuffer spsPps, int size);
    @FastNative private static native void nativeSendH264Header(long handle, ByteBuffer spsPps, int size);
    @FastNative private static native void nativeSendAV1Packet(long handle, ByteBuffer av1Buffer, int bufferSize, boolean keyFrame, long dts);
    @FastNative private static native void nativeSendH264AVCCPacket(long handle, ByteBuffer avccBuffer, int bufferSize, boolean keyFrame, long dts);
    @FastNative private static native void nativeSendHEVCHVCCPacket(long handle, ByteBuffer hvccBuffer, int bufferSize, boolean keyFrame, long dts);
    @FastNative private static native void nativeSendAdtsPacket(long handle, ByteBuffer aacBuffer, int bufferSize, long dts);
    private static native long nativeCreate();
    private static native boolean nativeStartPublish(long handle, String url, int sndTimeout);
    private static native void nativeStopPublish(long handle);
    private static native void nativeDestroy(long handle);
    private static native void nativeSetErrorCallback(long handle, IErrorCallback callback);
    @FastNative public static native int nativeAnnexToAVCC(ByteBuffer source, int sourceSize, ByteBuffer dest);

    public final long  handle;
    public boolean     headerSent; // prevent sending duplicate codec header
    public boolean     ready;      // whether ready for broadcasting

    public RTMPPublisher()
    {
        super();
        headerSent = false;
        ready = false;
        handle = nativeCreate();
        // The inherited errorCallback is registered right after the handle is created, so native
        // errors are reported through it from the start.
        nativeSetErrorCallback(handle, errorCallback);
    }

    @Override
    public final void finalize()
    {
        stopPublish();
        long handle = this.handle;
        nativeSetErrorCallback(handle, null);
        nativeDestroy(handle);
    }

    public final void startPublish(String url)
    {
        long handle = this.handle;
        // The call is ignored while the native session runs, so the url and flags stay as they
        // are.
        if (nativeIsRunning(handle)) return;
        this.url = url;
        headerSent = false;
        ready = false;
        publishing = true;
        nativeStartPublish(handle, url, 10);
    }

    public final void stopPublish() {
        publishing = false;
        restarting = false;
        // Pending handler messages are dropped along with the flags, so no queued action runs
        // after an explicit stop.
        this.handler.removeCallbacksAndMessages( null );
        nativeStopPublish(handle);
    }

    public final boolean isRunning() {
        return nativeIsRunning(handle);
    }

    @Override
    public final void restart() {
        // Restarts with the url stored by the last startPublish. A call made while the session is
        // still running does nothing.
        startPublish(url);
    }

    /**
     * Unlike stopPublish, this leaves the publishing and restarting flags and the handler queue
     * untouched.
     */
    @Override
    public final void stop() {
        nativeStopPublish(handle);
    }

    /**
     * Clock reading from nativeMicroTime, taken when the headers are sent. Every packet timestamp
     * is measured from it.
     */
    public long startTimestamp = 0;
    public long audioFrameDuration = 0;
    public long lastAudioTimestamp = 0;

    /**
     * Sends the headers at most once per session; the guard breaks out of the do/while when the
     * session is not running or headerSent is already set. The codec value is 2 here, 1 for HEVC
     * and 0 for H.264. A zero width or height skips the video header, and a zero fps or bitrate
     * skips the audio header.
     */
    public final void setAv1Metadata(ByteBuffer sequenceHeader, int size, int width, int height, int fps, int bitrate) {
        final long handle = this.handle;
        do {
            if (!nativeIsRunning(handle) || headerSent)
                break;

            headerSent = true;

            nativeSendMetaPacket(this.handle, width, height, fps, bitrate, 2);

            if (width > 0 && height > 0) {
                nativeSendAV1Header(handle, sequenceHeader, size);
            }

            if (fps > 0 && bitrate > 0) {
                nativeSendAACHeader(handle, fps, bitrate);
                // The value is 1024 * 1000000 divided by fps; 48000 gives 1024000000 / 48000 =
                // 21333 after integer division. The fps > 0 check avoids a zero divisor.
                audioFrameDuration = (1024 * 1000000L) / fps;
            }

            // startTimestamp is taken after the headers, so packets stamped earlier than this
            // clamp to 0.
            startTimestamp = RTMPPublisher.nativeMicroTime();
            lastAudioTimestamp = 0L;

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

            nativeSendMetaPacket(this.handle, width, height, fps, bitrate, 1);

            if (width > 0 && height > 0) {
                nativeSendHEVCHeader(handle, vpsSpsPps, size);
            }

            if (fps > 0 && bitrate > 0) {
                nativeSendAACHeader(handle, fps, bitrate);
                audioFrameDuration = (1024 * 1000000L) / fps;
            }

            startTimestamp = RTMPPublisher.nativeMicroTime();
            lastAudioTimestamp = 0L;

            ready = true;

        } while (false);
    }

    public final void setH264Metadata(ByteBuffer spsPpsData, int size, int width, int height, int fps, int bitrate)
    {
        final long handle = this.handle;
        do {
            if (!nativeIsRunning(handle) || headerSent)
                break;

            headerSent = true;

            nativeSendMetaPacket(this.handle, width, height, fps, bitrate, 0);

            if (width > 0 && height > 0) {
                nativeSendH264Header(handle, spsPpsData, size);
            }

            if (fps > 0 && bitrate > 0) {
                nativeSendAACHeader(handle, fps, bitrate);
                audioFrameDuration = (1024 * 1000000L) / fps;
            }

            startTimestamp = RTMPPublisher.nativeMicroTime();
            lastAudioTimestamp = 0L;

            ready = true;

        } while (false);
    }

    public final void sendAV1Packet(ByteBuffer packet, int size, long dts, boolean keyFrame) {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;

        // The caller's dts must come from the nativeMicroTime clock for this offset to hold. For
        // example, start 5000000 and dts 5040000 give 40000, while dts 4990000 gives -10000, which
        // is clamped to 0.
        dts = dts - startTimestamp;
        dts = Math.max(dts, 0);
        nativeSendAV1Packet(handle, packet, size, keyFrame, dts);
    }

    public final void sendHevcPacket(ByteBuffer packet, int size, long dts, boolean keyFrame)
    {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;

        dts = dts - startTimestamp;
        dts = Math.max(dts, 0);
        nativeSendHEVCHVCCPacket(handle, packet, size, keyFrame, dts);
    }

    public final void sendH264Packet(ByteBuffer packet, int size, long dts, boolean keyFrame)
    {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;

        dts = dts - startTimestamp;
        dts = Math.max(dts, 0);
        nativeSendH264AVCCPacket(handle, packet, size, keyFrame, dts);
    }

    public final void sendAdtsPacket(ByteBuffer packet, int size)
    {
        long handle = this.handle;
        if (!nativeIsRunning(handle) || !ready)
            return;

        long dts = (RTMPPublisher.nativeMicroTime() - startTimestamp);
        // Keeps audio timestamps increasing by at least one frame. Within one frame of the last
        // packet, the next one is placed exactly one frame later. For example, last 200000, frame
        // 21333 and clock offset 210000 give 221333. A lastAudioTimestamp of 0 counts as no
        // previous packet.
        if (lastAudioTimestamp > 0 && (dts - lastAudioTimestamp) <= audioFrameDuration) {
            dts = lastAudioTimestamp + audioFrameDuration;
        }

        lastAudioTimestamp = dts;
        nativeSendAdtsPacket(handle, packet, size, dts);
    }
}
