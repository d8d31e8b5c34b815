// Stand-in for the native library "RTMPPublisher" (SRTPublisher's side): no SRT protocol; the
// Annex-B video and ADTS audio it is given go as they are, in UDP datagrams of at most 1316 bytes,
// to the host and port of the srt:// URL. Errors: 4 bad URL, 3 send failed.
package com.gallalio.android.RTMPPublisher;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SRTPublisher.class, isInAndroidSdk = false)
public class ShadowSRTPublisher {

    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private static final class Session {
        volatile IErrorCallback errorCallback;
        volatile DatagramSocket socket;

        synchronized void send(ByteBuffer data, int size) {
            if (socket == null) return;
            byte[] b = FlvMuxer.copy(data, size);
            try {
                for (int off = 0; off < size; off += 1316) {
                    socket.send(new DatagramPacket(b, off, Math.min(1316, size - off)));
                }
            } catch (IOException e) {
                close();
                IErrorCallback cb = errorCallback;
                if (cb != null) cb.onError(3);
            }
        }

        synchronized void close() {
            if (socket != null) socket.close();
            socket = null;
        }
    }

    @Implementation
    protected static long nativeCreate() {
        long id = ids.incrementAndGet();
        sessions.put(id, new Session());
        return id;
    }

    @Implementation
    protected static void nativeSetErrorCallback(long h, IErrorCallback cb) {
        Session s = sessions.get(h);
        if (s != null) s.errorCallback = cb;
    }

    /** The fifth value is the video format (0 H.264, 1 HEVC), the last two the audio format. */
    @Implementation
    protected static boolean nativeStartPublish(long h, String url, int width, int height, int format, int audioSr, int audioCh) {
        Session s = sessions.get(h);
        if (s == null) return false;
        synchronized (s) {
            if (s.socket != null) return false;
            try {
                URI uri = new URI(url);
                DatagramSocket socket = new DatagramSocket();
                // Connecting a UDP socket only fixes the peer address and sends nothing, so this
                // start returns true even when nothing listens there. A real SRT caller first
                // needs a handshake reply from the listener before it counts as connected.
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
                s.socket = socket;
                return true;
            } catch (Exception e) {
                // fall through to the error
            }
        }
        IErrorCallback cb = s.errorCallback;
        if (cb != null) cb.onError(4);
        return false;
    }

    @Implementation
    protected static void nativeStopPublish(long h) {
        Session s = sessions.get(h);
        if (s != null) s.close();
    }

    @Implementation
    protected static boolean nativeIsRunning(long h) {
        Session s = sessions.get(h);
        return s != null && s.socket != null;
    }

    @Implementation
    protected static void nativeDestroy(long h) {
        nativeStopPublish(h);
        sessions.remove(h);
    }

    @Implementation
    protected static void nativeSendH26XPacket(long h, ByteBuffer data, int size, boolean key, long timestamp) {
        Session s = sessions.get(h);
        if (s != null) s.send(data, size);
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long h, ByteBuffer data, int size, long timestamp) {
        Session s = sessions.get(h);
        if (s != null) s.send(data, size);
    }
}
