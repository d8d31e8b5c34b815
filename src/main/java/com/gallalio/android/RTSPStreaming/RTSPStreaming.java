/*
 * Forwards RTSP publishing calls to a native streaming object, keyed by a handle that is created
 * in the constructor and destroyed in finalize. The wrapper keeps no stream state of its own. Each
 * send method passes its buffer, size, timestamp and keyframe flag straight to one native entry
 * point. startPublish forwards the connection and audio settings and reports the native result.
 * The status callback is handed to native code and cleared again before the handle is destroyed.
 */
package com.gallalio.android.RTSPStreaming;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public final class RTSPStreaming {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("streaming");
    }
    /**
     * Returned by nativeCreate and used as the first argument of every instance-level native call.
     */
    public final long nativeHandle;

    public final boolean isRunning() {
        return nativeIsRunning(nativeHandle);
    }

    public final void sendAudioPacket(ByteBuffer data, int size) {
        // Audio goes out with a fixed timestamp of 0, whereas the video senders forward the
        // caller's pts.
        nativeSendAdtsPacket(nativeHandle, data, size, 0L);
    }

    /**
     * The four video senders differ only in which native entry point receives the buffer. Argument
     * order is preserved: the timestamp comes before the key flag.
     */
    public final void sendH264Packet(ByteBuffer data, int size, long pts, boolean keyFrame) {
        nativeSendH264Packet(nativeHandle, data, size, pts, keyFrame);
    }

    public final void sendHevcPacket(ByteBuffer data, int size, long pts, boolean keyFrame) {
        nativeSendHEVCPacket(nativeHandle, data, size, pts, keyFrame);
    }

    public final void sendH264AvccPacket(ByteBuffer data, int size, long pts, boolean keyFrame) {
        nativeSendH264AVCCPacket(nativeHandle, data, size, pts, keyFrame);
    }

    public final void sendHevcHvccPacket(ByteBuffer data, int size, long pts, boolean keyFrame) {
        nativeSendHEVCHVCCPacket(nativeHandle, data, size, pts, keyFrame);
    }

    public final boolean startPublish(final String host, final String port, final String username,
                                   final String password, final String path,
                                   final int kSampleRate, final int kChannels,
                                   final int bitRate, final int sampleRate, final int channels, final boolean rtsps) {
        // A literal "live" fills the protocol slot. The remaining arguments map in order: bitRate,
        // sampleRate and channels become the audio bit rate, rate and channels, and rtsps becomes
        // the https flag. Returns whatever the native start reports.
        return nativeStartPublish(nativeHandle, "live", host, port,
                username, password, path,
                kSampleRate, kChannels, bitRate, sampleRate, channels, rtsps);
    }
    public final void stopPublish() {
        nativeStopPublish(nativeHandle);
    }

    public final void setStatusCallback(IStatusCallback callback)
    {
        // The callback reference is held on the native side until finalize replaces it with null.
        nativeSetStatusCallback(nativeHandle, callback);
    }

    @Override
    public final void finalize() {
        // The callback is cleared before destruction, so the callback and the handle are released
        // in a fixed order.
        nativeSetStatusCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
    }

    public RTSPStreaming() {
        nativeHandle = nativeCreate();
    }

    private static native long nativeCreate();
    private static native boolean nativeStartPublish(long h, String protocol, String host, String port,
                                                 String user, String pass, String path,
                                                 int kSr, int kCh,
                                                 int audioBr, int audioSr, int audioCh, boolean https);
    private static native void nativeStopPublish(long h);
    private static native void nativeSetStatusCallback(long h, IStatusCallback cb);
    private static native void nativeDestroy(long h);
    /**
     * Static and public, so it can be called without an instance or a handle.
     */
    public static native boolean nativeCreateSelfSignedP12(final String path, final String password);
    @FastNative
    private static native boolean nativeIsRunning(long h);
    @FastNative
    private static native void nativeSendAdtsPacket(long h, ByteBuffer data, int size, long timestamp);
    @FastNative
    private static native void nativeSendH264Packet(long h, ByteBuffer data, int size, long timestamp, boolean key);
    @FastNative
    private static native void nativeSendHEVCPacket(long h, ByteBuffer data, int size, long timestamp, boolean key);
    @FastNative
    private static native void nativeSendH264AVCCPacket(long h, ByteBuffer data, int size, long timestamp, boolean key);
    @FastNative
    private static native void nativeSendHEVCHVCCPacket(long h, ByteBuffer data, int size, long timestamp, boolean key);
}
