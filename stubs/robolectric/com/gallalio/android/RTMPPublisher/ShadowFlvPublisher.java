// Stand-in for the native library "RTMPPublisher" (FlvPublisher's side): writes each frame as an
// FLV tag (FlvMuxer) and hands it to ISendCallback.onSend with the metadata tag and the video and
// audio sequence-header tags, which the HTTP-FLV server writes once to each new client.
package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FlvPublisher.class, isInAndroidSdk = false)
public class ShadowFlvPublisher {

    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static final class Session {
        volatile ISendCallback sendCallback;
        volatile boolean running;
        final FlvMuxer flv = new FlvMuxer();
        byte[] metadata, videoHeader, audioHeader;

        synchronized void send(byte[] tag, boolean keyFrame) {
            ISendCallback cb = sendCallback;
            if (!running || cb == null || metadata == null) return;
            cb.onSend(wrap(metadata), wrap(videoHeader), wrap(audioHeader), wrap(tag), keyFrame);
        }
    }

    private static ByteBuffer wrap(byte[] b) {
        return b == null ? null : ByteBuffer.wrap(b);
    }

    /**
     * In this stub, handles are counters starting at 1 that key a static session map. A call with
     * a handle that is unknown or already destroyed does nothing, or returns false.
     */
    @Implementation
    protected static long nativeCreate() {
        long id = ids.incrementAndGet();
        sessions.put(id, new Session());
        return id;
    }

    @Implementation
    protected static boolean nativeIsRunning(long handle) {
        Session s = sessions.get(handle);
        return s != null && s.running;
    }

    @Implementation
    protected static boolean nativeStartPublish(long handle) {
        Session s = sessions.get(handle);
        if (s == null) return false;
        synchronized (s) {
            s.metadata = s.videoHeader = s.audioHeader = null;
            s.running = true;
        }
        return true;
    }

    @Implementation
    protected static void nativeStopPublish(long handle) {
        Session s = sessions.get(handle);
        if (s != null) s.running = false;
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        sessions.remove(handle);
    }

    @Implementation
    protected static void nativeSetSendCallback(long handle, ISendCallback callback) {
        Session s = sessions.get(handle);
        if (s != null) s.sendCallback = callback;
    }

    /** The two middle values are the audio sample rate and channel count (see FlvPublisher's callers). */
    @Implementation
    protected static void nativeSetMetaPacket(long handle, int width, int height, int sampleRate, int channels, int codec) {
        Session s = sessions.get(handle);
        if (s == null) return;
        synchronized (s) {
            s.metadata = s.flv.metadata(width, height, sampleRate, channels, codec);
            s.videoHeader = s.audioHeader = null;
        }
    }

    @Implementation
    protected static void nativeSetAACHeader(long handle, int sampleRate, int channelCount) {
        Session s = sessions.get(handle);
        if (s != null) s.audioHeader = FlvMuxer.audioHeader(sampleRate, channelCount);
    }

    @Implementation
    protected static void nativeSetH264Header(long handle, ByteBuffer spsPps, int size) {
        setHeader(handle, spsPps, size);
    }

    @Implementation
    protected static void nativeSetHEVCHeader(long handle, ByteBuffer vpsSpsPps, int size) {
        setHeader(handle, vpsSpsPps, size);
    }

    @Implementation
    protected static void nativeSetAV1Header(long handle, ByteBuffer sequenceHeader, int size) {
        setHeader(handle, sequenceHeader, size);
    }

    private static void setHeader(long handle, ByteBuffer config, int size) {
        Session s = sessions.get(handle);
        if (s != null) s.videoHeader = s.flv.videoHeader(FlvMuxer.copy(config, size));
    }

    @Implementation
    protected static void nativeSendH264AVCCPacket(long handle, ByteBuffer avccBuffer, int bufferSize, boolean keyFrame, long dts) {
        sendVideo(handle, avccBuffer, bufferSize, keyFrame, dts);
    }

    @Implementation
    protected static void nativeSendHEVCHVCCPacket(long handle, ByteBuffer hvccBuffer, int bufferSize, boolean keyFrame, long dts) {
        sendVideo(handle, hvccBuffer, bufferSize, keyFrame, dts);
    }

    @Implementation
    protected static void nativeSendAV1Packet(long handle, ByteBuffer av1Buffer, int bufferSize, boolean keyFrame, long dts) {
        sendVideo(handle, av1Buffer, bufferSize, keyFrame, dts);
    }

    private static void sendVideo(long handle, ByteBuffer data, int size, boolean keyFrame, long dts) {
        Session s = sessions.get(handle);
        if (s != null) s.send(s.flv.video(FlvMuxer.copy(data, size), keyFrame, dts), keyFrame);
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long handle, ByteBuffer aacBuffer, int bufferSize, long dts) {
        Session s = sessions.get(handle);
        if (s != null) s.send(s.flv.audio(FlvMuxer.copy(aacBuffer, bufferSize), dts), false);
    }
}
