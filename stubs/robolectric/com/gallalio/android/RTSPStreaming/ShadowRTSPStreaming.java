// Stand-in for the native library "streaming": an RTSP server on the loopback address (RTSPS when
// PEM certificate and key files are given) that answers OPTIONS, DESCRIBE (SDP for H.264 or HEVC
// and AAC), SETUP (RTP over the RTSP connection, interleaved), PLAY and TEARDOWN, with Basic
// authentication when a user is set; it sends H.264/HEVC as RTP (fragmented units for large NAL
// units) and AAC as RTP (RFC 3640). Also creates a PKCS12 file with a self-signed certificate.
package com.gallalio.android.RTSPStreaming;

import com.gallalio.android.RTMPPublisher.FlvMuxer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RTSPStreaming.class, isInAndroidSdk = false)
public class ShadowRTSPStreaming {

    private static final Map<Long, Server> servers = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();
    private static final int MTU = 1400;

    private static final class Client {
        final Socket socket;
        boolean playing, waitingForKeyFrame = true;
        int videoSeq, audioSeq;

        Client(Socket socket) {
            this.socket = socket;
        }

        /** One RTP packet on interleaved channel 0 (video) or 2 (audio). */
        synchronized void rtp(int channel, boolean marker, long timestamp, byte[] payload) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(16 + payload.length);
            b.put((byte) '$').put((byte) channel).putShort((short) (12 + payload.length));
            b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | (channel == 0 ? 96 : 97)));
            b.putShort((short) (channel == 0 ? videoSeq++ : audioSeq++)).putInt((int) timestamp).putInt(channel == 0 ? 0x56494445 : 0x41554449);
            socket.getOutputStream().write(b.put(payload).array());
        }

        synchronized void reply(String status, String cseq, String headers, String body) throws IOException {
            String r = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
                    + (body.isEmpty() ? "" : "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n") + "\r\n" + body;
            socket.getOutputStream().write(r.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Server {
        volatile IStatusCallback callback;
        volatile ServerSocket serverSocket;
        Thread acceptThread;
        final List<Client> clients = new CopyOnWriteArrayList<>();
        final AtomicInteger sessionIds = new AtomicInteger();
        String name, title, user, pass;
        int sampleRate, channels;
        boolean hevc;
        byte[] vps, sps, pps;
        long audioClock;

        void accept(ServerSocket ss) {
            IStatusCallback cb = callback;
            if (cb != null) cb.onPrepared();
            while (!ss.isClosed()) {
                try {
                    Socket socket = ss.accept();
                    new Thread(() -> serve(new Client(socket)), "RTSP client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        void serve(Client c) {
            int id = sessionIds.incrementAndGet();
            String address = c.socket.getInetAddress().getHostAddress(), userAgent = "";
            try (Socket socket = c.socket) {
                InputStream in = socket.getInputStream();
                String line;
                while ((line = readLine(in)) != null) {
                    if (line.isEmpty()) continue;
                    Map<String, String> h = new HashMap<>();
                    for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                        int colon = l.indexOf(':');
                        if (colon > 0) h.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon + 1).trim());
                    }
                    in.skipNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
                    String[] request = line.split(" ");
                    String method = request[0], uri = request.length > 1 ? request[1] : "", cseq = h.getOrDefault("cseq", "0");
                    userAgent = h.getOrDefault("user-agent", userAgent);
                    String session = "Session: " + id + "\r\n";
                    if (!user.isEmpty() && !method.equals("OPTIONS") && !authorized(h.get("authorization"))) {
                        c.reply("401 Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"" + title + "\"\r\n", "");
                    } else if (method.equals("OPTIONS")) {
                        c.reply("200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
                    } else if (method.equals("DESCRIBE") && !uri.replaceAll("/$", "").endsWith("/" + name)) {
                        c.reply("404 Not Found", cseq, "", "");
                    } else if (method.equals("DESCRIBE")) {
                        c.reply("200 OK", cseq, "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\n", sdp());
                    } else if (method.equals("SETUP")) {
                        if (!h.getOrDefault("transport", "").contains("TCP")) {
                            c.reply("461 Unsupported Transport", cseq, "", "");
                            continue;
                        }
                        int channel = uri.endsWith("trackID=1") ? 2 : 0;
                        c.reply("200 OK", cseq, session + "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1) + "\r\n", "");
                    } else if (method.equals("PLAY")) {
                        c.reply("200 OK", cseq, session + "Range: npt=0.000-\r\n", "");
                        if (!c.playing) {
                            c.playing = true;
                            clients.add(c);
                            status(id, address, userAgent, true);
                        }
                    } else if (method.equals("TEARDOWN")) {
                        c.reply("200 OK", cseq, session, "");
                        break;
                    } else {
                        c.reply("501 Not Implemented", cseq, "", "");
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client went away
            }
            if (clients.remove(c)) status(id, address, userAgent, false);
        }

        void status(int id, String address, String userAgent, boolean connected) {
            IStatusCallback cb = callback;
            if (cb == null) return;
            cb.onConnection(id, address, userAgent, connected);
            cb.onSessionCount(clients.size());
        }

        boolean authorized(String header) {
            String expected = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
            return header != null && header.equals("Basic " + expected);
        }

        String sdp() {
            Base64.Encoder b64 = Base64.getEncoder();
            StringBuilder s = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=").append(title)
                    .append("\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\n");
            if (hevc) {
                s.append("a=rtpmap:96 H265/90000\r\n");
                if (sps != null && pps != null && vps != null) {
                    s.append("a=fmtp:96 sprop-vps=").append(b64.encodeToString(vps)).append(";sprop-sps=")
                            .append(b64.encodeToString(sps)).append(";sprop-pps=").append(b64.encodeToString(pps)).append("\r\n");
                }
            } else {
                s.append("a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1");
                if (sps != null && pps != null) {
                    s.append(";sprop-parameter-sets=").append(b64.encodeToString(sps)).append(',').append(b64.encodeToString(pps));
                }
                s.append("\r\n");
            }
            s.append("a=control:trackID=0\r\n");
            if (sampleRate > 0 && channels > 0) {
                byte[] asc = FlvMuxer.audioSpecificConfig(sampleRate, channels);
                s.append("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/").append(sampleRate).append('/').append(channels)
                        .append("\r\na=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=")
                        .append(String.format("%02X%02X", asc[0], asc[1])).append("\r\na=control:trackID=1\r\n");
            }
            return s.toString();
        }

        /** One access unit: keeps the parameter sets and sends its NAL units to playing clients. */
        void video(List<byte[]> nals, long timestampUs, boolean keyFrame) {
            for (byte[] nal : nals) {
                int type = hevc ? nal[0] >> 1 & 0x3F : nal[0] & 0x1F;
                if (hevc && type == 32) vps = nal;
                if (type == (hevc ? 33 : 7)) sps = nal;
                if (type == (hevc ? 34 : 8)) pps = nal;
            }
            long ts = timestampUs * 9 / 100;
            for (Client c : clients) {
                if (c.waitingForKeyFrame && !keyFrame) continue;
                c.waitingForKeyFrame = false;
                try {
                    for (int i = 0; i < nals.size(); i++) packetize(c, nals.get(i), ts, i == nals.size() - 1);
                } catch (IOException e) {
                    close(c);
                }
            }
        }

        /** A single NAL unit packet, or fragmentation units (FU-A for H.264, type 49 for HEVC). */
        void packetize(Client c, byte[] nal, long ts, boolean last) throws IOException {
            if (nal.length <= MTU) {
                c.rtp(0, last, ts, nal);
                return;
            }
            int headerLength = hevc ? 2 : 1;
            byte[] indicator = hevc ? new byte[] {(byte) (nal[0] & 0x81 | 49 << 1), nal[1]} : new byte[] {(byte) (nal[0] & 0xE0 | 28)};
            int type = hevc ? nal[0] >> 1 & 0x3F : nal[0] & 0x1F;
            for (int off = headerLength; off < nal.length; off += MTU) {
                int n = Math.min(MTU, nal.length - off);
                boolean end = off + n == nal.length;
                ByteArrayOutputStream p = new ByteArrayOutputStream();
                p.writeBytes(indicator);
                p.write((off == headerLength ? 0x80 : 0) | (end ? 0x40 : 0) | type);
                p.write(nal, off, n);
                c.rtp(0, last && end, ts, p.toByteArray());
            }
        }

        /** ADTS frames as RFC 3640 packets, timed by the sample count (the app passes no time). */
        void audio(byte[] data) {
            for (int off = 0; off + 7 <= data.length; ) {
                int header = FlvMuxer.adtsHeaderLength(data, off);
                int length = (data[off + 3] & 3) << 11 | (data[off + 4] & 0xFF) << 3 | (data[off + 5] & 0xFF) >> 5;
                if (header == 0 || length <= header || off + length > data.length) return;
                int size = length - header;
                byte[] payload = new byte[4 + size];
                payload[1] = 16;
                payload[2] = (byte) (size >> 5);
                payload[3] = (byte) (size << 3);
                System.arraycopy(data, off + header, payload, 4, size);
                for (Client c : clients) {
                    if (c.waitingForKeyFrame) continue;
                    try {
                        c.rtp(2, true, audioClock, payload);
                    } catch (IOException e) {
                        close(c);
                    }
                }
                audioClock += 1024;
                off += length;
            }
        }

        void close(Client c) {
            try {
                c.socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            if (b == '$' && line.size() == 0) {
                // An interleaved packet from the client (RTCP): skipped.
                in.skipNBytes(1);
                in.skipNBytes((in.read() & 0xFF) << 8 | in.read() & 0xFF);
                continue;
            }
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static long nativeCreate() {
        long id = ids.incrementAndGet();
        servers.put(id, new Server());
        return id;
    }

    @Implementation
    protected static void nativeSetStatusCallback(long h, IStatusCallback cb) {
        Server s = servers.get(h);
        if (s != null) s.callback = cb;
    }

    /**
     * The real meaning of the arguments, from RTSPStreaming's caller: stream name, title,
     * certificate and key PEM paths (null for plain RTSP), user, password, port, video width and
     * height, audio sample rate and channels, HEVC instead of H.264.
     */
    @Implementation
    protected static boolean nativeStartPublish(long h, String name, String title, String certPem, String keyPem,
            String user, String pass, int port, int width, int height, int sampleRate, int channels, boolean hevc) {
        Server s = servers.get(h);
        if (s == null) return false;
        synchronized (s) {
            if (s.serverSocket != null) return false;
            s.name = name;
            s.title = title == null ? "" : title;
            s.user = user == null ? "" : user;
            s.pass = pass == null ? "" : pass;
            s.sampleRate = sampleRate;
            s.channels = channels;
            s.hevc = hevc;
            s.vps = s.sps = s.pps = null;
            try {
                ServerSocket ss = certPem != null && keyPem != null ? tls(certPem, keyPem) : new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                s.serverSocket = ss;
                s.acceptThread = new Thread(() -> s.accept(ss), "RTSP server");
                s.acceptThread.start();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private static ServerSocket tls(String certPem, String keyPem) throws Exception {
        Certificate[] chain;
        try (InputStream in = new FileInputStream(certPem)) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
        }
        String pem = new String(Files.readAllBytes(Paths.get(keyPem)), StandardCharsets.US_ASCII);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", "")));
        PrivateKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (InvalidKeySpecException e) {
            key = KeyFactory.getInstance("EC").generatePrivate(spec);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("key", key, new char[0], chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket();
    }

    @Implementation
    protected static void nativeStopPublish(long h) {
        Server s = servers.get(h);
        if (s == null) return;
        ServerSocket ss;
        Thread t;
        synchronized (s) {
            ss = s.serverSocket;
            t = s.acceptThread;
            s.serverSocket = null;
            s.acceptThread = null;
        }
        if (ss == null) return;
        try {
            ss.close();
            // The port is free once the accepting thread has left accept().
            if (t != Thread.currentThread()) t.join();
        } catch (IOException | InterruptedException e) {
            // closed
        }
        for (Client c : s.clients) s.close(c);
    }

    @Implementation
    protected static boolean nativeIsRunning(long h) {
        Server s = servers.get(h);
        return s != null && s.serverSocket != null;
    }

    @Implementation
    protected static void nativeDestroy(long h) {
        nativeStopPublish(h);
        servers.remove(h);
    }

    @Implementation
    protected static void nativeSendH264Packet(long h, ByteBuffer data, int size, long timestamp, boolean key) {
        sendVideo(h, data, size, timestamp, key, false);
    }

    @Implementation
    protected static void nativeSendHEVCPacket(long h, ByteBuffer data, int size, long timestamp, boolean key) {
        sendVideo(h, data, size, timestamp, key, false);
    }

    @Implementation
    protected static void nativeSendH264AVCCPacket(long h, ByteBuffer data, int size, long timestamp, boolean key) {
        sendVideo(h, data, size, timestamp, key, true);
    }

    @Implementation
    protected static void nativeSendHEVCHVCCPacket(long h, ByteBuffer data, int size, long timestamp, boolean key) {
        sendVideo(h, data, size, timestamp, key, true);
    }

    private static void sendVideo(long h, ByteBuffer data, int size, long timestamp, boolean key, boolean lengthPrefixed) {
        Server s = servers.get(h);
        if (s == null || s.serverSocket == null) return;
        byte[] b = FlvMuxer.copy(data, size);
        s.video(lengthPrefixed ? FlvMuxer.lengthPrefixed(b, size) : FlvMuxer.annexB(b, size), timestamp, key);
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long h, ByteBuffer data, int size, long timestamp) {
        Server s = servers.get(h);
        if (s != null && s.serverSocket != null) s.audio(FlvMuxer.copy(data, size));
    }

    /** A PKCS12 file at path with an RSA key and a self-signed certificate for CN=localhost. */
    @Implementation
    protected static boolean nativeCreateSelfSignedP12(String path, String password) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=localhost");
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            long now = System.currentTimeMillis();
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(new Date(now - 86_400_000L)));
            tbs.setEndDate(new Time(new Date(now + 3650 * 86_400_000L)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            tbs.setSignature(algorithm);
            TBSCertificate toSign = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pair.getPrivate());
            signature.update(toSign.getEncoded());
            ASN1EncodableVector cert = new ASN1EncodableVector();
            cert.add(toSign);
            cert.add(algorithm);
            cert.add(new DERBitString(signature.sign()));
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("selfsigned", pair.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
            try (OutputStream out = new FileOutputStream(path)) {
                ks.store(out, password.toCharArray());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
