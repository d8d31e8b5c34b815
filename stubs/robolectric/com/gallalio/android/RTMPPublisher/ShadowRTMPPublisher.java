// Stand-in for the native library "RTMPPublisher" (RTMPPublisher's side): the push goes as an FLV
// stream (FlvMuxer) over a plain TCP connection to the host and port of the rtmp:// URL (default
// 1935), without the RTMP handshake and chunking; the start connects before it returns. Errors: 4 bad
// URL, 1 connection failed, 3 connection lost. Also the microsecond clock and the Annex-B to length-prefixed conversion.
package com.gallalio.android.RTMPPublisher;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RTMPPublisher.class, isInAndroidSdk = false)
public class ShadowRTMPPublisher {

    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static final class Session {
        volatile IErrorCallback errorCallback;
        volatile boolean running;
        volatile Socket socket;
        Thread thread;
        BlockingQueue<byte[]> queue;
        final FlvMuxer flv = new FlvMuxer();

        void send(byte[] tag) {
            // Tags wait for the writer thread; past 2000 waiting tags new ones are dropped.
            if (running) queue.offer(tag);
        }

        /** Writes the queued tags to the connected socket until stopped or the connection fails. */
        void run(Socket s) {
            try (s) {
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                while (running) {
                    out.write(queue.take());
                    if (queue.isEmpty()) out.flush();
                }
            } catch (IOException e) {
                if (running) {
                    running = false;
                    IErrorCallback cb = errorCallback;
                    if (cb != null) cb.onError(3);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }
    }

    @Implementation
    protected static long nativeMicroTime() {
        return System.nanoTime() / 1000;
    }

    /** Start codes become 4-byte big-endian lengths; returns the bytes written to dest. */
    @Implementation
    protected static int nativeAnnexToAVCC(ByteBuffer source, int sourceSize, ByteBuffer dest) {
        int at = 0;
        for (byte[] nal : FlvMuxer.annexB(FlvMuxer.copy(source, sourceSize), sourceSize)) {
            dest.putInt(at, nal.length);
            dest.put(at + 4, nal);
            at += 4 + nal.length;
        }
        return at;
    }

    @Implementation
    protected static long nativeCreate() {
        long id = ids.incrementAndGet();
        sessions.put(id, new Session());
        return id;
    }

    @Implementation
    protected static void nativeSetErrorCallback(long handle, IErrorCallback callback) {
        Session s = sessions.get(handle);
        if (s != null) s.errorCallback = callback;
    }

    @Implementation
    protected static boolean nativeStartPublish(long handle, String url, int sndTimeout) {
        Session s = sessions.get(handle);
        if (s == null || s.running) return false;
        InetSocketAddress address;
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null) throw new IllegalArgumentException(url);
            address = new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935);
        } catch (Exception e) {
            IErrorCallback cb = s.errorCallback;
            if (cb != null) cb.onError(4);
            return false;
        }
        // The connect is made before the start returns, as the native start does.
        Socket socket = new Socket();
        try {
            socket.connect(address, Math.max(1, sndTimeout) * 1000);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException closing) {
                // failed anyway
            }
            IErrorCallback cb = s.errorCallback;
            if (cb != null) cb.onError(1);
            return false;
        }
        synchronized (s) {
            if (s.running) return false;
            s.socket = socket;
            s.queue = new LinkedBlockingQueue<>(2000);
            s.running = true;
            // The stream starts with the FLV file header, so the receiver gets the bytes of an FLV
            // file from the start; a real RTMP server instead expects the RTMP handshake and RTMP
            // chunks, and gets no FLV file header.
            s.send(FlvMuxer.header());
            s.thread = new Thread(() -> s.run(socket), "RTMPPublisher");
            s.thread.start();
        }
        return true;
    }

    @Implementation
    protected static void nativeStopPublish(long handle) {
        Session s = sessions.get(handle);
        if (s == null) return;
        Thread t;
        synchronized (s) {
            t = s.thread;
            s.thread = null;
            s.running = false;
        }
        if (t == null) return;
        t.interrupt();
        try {
            Socket socket = s.socket;
            if (socket != null) socket.close();
            if (t != Thread.currentThread()) t.join();
        } catch (IOException | InterruptedException e) {
            // closing anyway
        }
    }

    @Implementation
    protected static boolean nativeIsRunning(long handle) {
        Session s = sessions.get(handle);
        return s != null && s.running;
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        nativeStopPublish(handle);
        sessions.remove(handle);
    }

    /** The two middle values are the audio sample rate and channel count (see RTMPPublisher's callers). */
    @Implementation
    protected static void nativeSendMetaPacket(long handle, int width, int height, int sampleRate, int channels, int codec) {
        Session s = sessions.get(handle);
        if (s != null) s.send(s.flv.metadata(width, height, sampleRate, channels, codec));
    }

    @Implementation
    protected static void nativeSendAACHeader(long handle, int sampleRate, int channelCount) {
        Session s = sessions.get(handle);
        if (s != null) s.send(FlvMuxer.audioHeader(sampleRate, channelCount));
    }

    @Implementation
    protected static void nativeSendH264Header(long handle, ByteBuffer spsPps, int size) {
        sendHeader(handle, spsPps, size);
    }

    @Implementation
    protected static void nativeSendHEVCHeader(long handle, ByteBuffer spsPps, int size) {
        sendHeader(handle, spsPps, size);
    }

    @Implementation
    protected static void nativeSendAV1Header(long handle, ByteBuffer sequenceHeader, int size) {
        sendHeader(handle, sequenceHeader, size);
    }

    private static void sendHeader(long handle, ByteBuffer config, int size) {
        Session s = sessions.get(handle);
        if (s != null) s.send(s.flv.videoHeader(FlvMuxer.copy(config, size)));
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
        if (s != null) s.send(s.flv.video(FlvMuxer.copy(data, size), keyFrame, dts));
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long handle, ByteBuffer aacBuffer, int bufferSize, long dts) {
        Session s = sessions.get(handle);
        if (s != null) s.send(s.flv.audio(FlvMuxer.copy(aacBuffer, bufferSize), dts));
    }
}
