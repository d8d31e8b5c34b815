// Stand-in part of the native library "RTMPPublisher": the FLV tag writing shared by the
// RTMPPublisher and FlvPublisher shadows (FLV header, onMetaData, H.264/HEVC/AV1 and AAC sequence
// headers, frames; HEVC and AV1 as in enhanced RTMP), and the NAL unit splitting the stand-ins use.
package com.gallalio.android.RTMPPublisher;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FlvMuxer {

    static final int AUDIO = 8, VIDEO = 9, SCRIPT = 18;
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final String[] FOURCC = {null, "hvc1", "av01"};

    /** 0 H.264, 1 HEVC, 2 AV1: the codec of the last metadata. */
    int codec;
    private long baseUs = -1;

    public static byte[] copy(ByteBuffer buf, int size) {
        byte[] b = new byte[size];
        buf.get(0, b, 0, size);
        return b;
    }

    /** The 9-byte FLV header (audio and video) and PreviousTagSize0. */
    static byte[] header() {
        return new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
    }

    /** One tag with its PreviousTagSize. */
    static byte[] tag(int type, int ms, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(15 + body.length);
        b.putInt(type << 24 | body.length).putInt(ms << 8 | ms >>> 24).put(new byte[3]).put(body).putInt(11 + body.length);
        return b.array();
    }

    /** Milliseconds since the first packet after the headers, never negative. */
    private int ms(long dtsUs) {
        if (baseUs < 0) baseUs = dtsUs;
        return (int) Math.max(0, (dtsUs - baseUs) / 1000);
    }

    byte[] metadata(int width, int height, int sampleRate, int channels, int codec) {
        this.codec = codec;
        baseUs = -1;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        amfString(o, "onMetaData", true);
        o.write(8);
        o.writeBytes(new byte[] {0, 0, 0, (byte) (sampleRate > 0 ? 7 : 3)});
        amfNumber(o, "width", width);
        amfNumber(o, "height", height);
        amfNumber(o, "videocodecid", codec == 0 ? 7 : ByteBuffer.wrap(FOURCC[codec].getBytes(StandardCharsets.US_ASCII)).getInt());
        if (sampleRate > 0) {
            amfNumber(o, "audiocodecid", 10);
            amfNumber(o, "audiosamplerate", sampleRate);
            amfNumber(o, "audiosamplesize", 16);
            amfString(o, "stereo", false);
            o.writeBytes(new byte[] {1, (byte) (channels == 2 ? 1 : 0)});
        }
        o.writeBytes(new byte[] {0, 0, 9});
        return tag(SCRIPT, 0, o.toByteArray());
    }

    private static void amfString(ByteArrayOutputStream o, String s, boolean typed) {
        if (typed) o.write(2);
        o.write(s.length() >> 8);
        o.write(s.length());
        o.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void amfNumber(ByteArrayOutputStream o, String key, double value) {
        amfString(o, key, false);
        o.write(0);
        o.writeBytes(ByteBuffer.allocate(8).putDouble(value).array());
    }

    /** The video sequence header from the encoder's parameter sets (Annex-B) or AV1 sequence header. */
    byte[] videoHeader(byte[] config) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (codec == 0) {
            o.writeBytes(new byte[] {0x17, 0, 0, 0, 0});
            o.writeBytes(avcC(config));
        } else {
            o.write(0x90);
            o.writeBytes(FOURCC[codec].getBytes(StandardCharsets.US_ASCII));
            o.writeBytes(codec == 1 ? hvcC(config) : av1C(config));
        }
        return tag(VIDEO, 0, o.toByteArray());
    }

    /** AAC-LC AudioSpecificConfig in an AAC sequence header. */
    static byte[] audioHeader(int sampleRate, int channels) {
        byte[] asc = audioSpecificConfig(sampleRate, channels);
        return tag(AUDIO, 0, new byte[] {(byte) 0xAF, 0, asc[0], asc[1]});
    }

    public static byte[] audioSpecificConfig(int sampleRate, int channels) {
        int index = 4;
        for (int i = 0; i < AAC_RATES.length; i++) if (AAC_RATES[i] == sampleRate) index = i;
        int asc = 2 << 11 | index << 7 | channels << 3;
        return new byte[] {(byte) (asc >> 8), (byte) asc};
    }

    /** One frame, length-prefixed (AVCC/HVCC) for H.264 and HEVC, OBUs for AV1. */
    byte[] video(byte[] data, boolean key, long dtsUs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (codec == 0) {
            o.writeBytes(new byte[] {(byte) (key ? 0x17 : 0x27), 1, 0, 0, 0});
        } else {
            // Packet type 3 (frames without composition time) for HEVC, 1 (frames) for AV1.
            o.write(0x80 | (key ? 0x10 : 0x20) | (codec == 1 ? 3 : 1));
            o.writeBytes(FOURCC[codec].getBytes(StandardCharsets.US_ASCII));
        }
        o.writeBytes(data);
        return tag(VIDEO, ms(dtsUs), o.toByteArray());
    }

    /** One AAC frame, its ADTS header removed. */
    byte[] audio(byte[] adts, long dtsUs) {
        int skip = adtsHeaderLength(adts, 0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 0xAF, 1});
        o.write(adts, skip, adts.length - skip);
        return tag(AUDIO, ms(dtsUs), o.toByteArray());
    }

    /** 7 or 9 for an ADTS header at off, 0 for none. */
    public static int adtsHeaderLength(byte[] b, int off) {
        if (b.length - off < 7 || (b[off] & 0xFF) != 0xFF || (b[off + 1] & 0xF0) != 0xF0) return 0;
        return (b[off + 1] & 1) == 1 ? 7 : 9;
    }

    /** The NAL units of an Annex-B buffer (3- or 4-byte start codes). */
    public static List<byte[]> annexB(byte[] b, int len) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < len; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                if (start >= 0) out.add(trimmed(b, start, i));
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0 && start < len) out.add(trimmed(b, start, len));
        return out;
    }

    private static byte[] trimmed(byte[] b, int from, int to) {
        while (to > from && b[to - 1] == 0) to--;
        byte[] nal = new byte[to - from];
        System.arraycopy(b, from, nal, 0, nal.length);
        return nal;
    }

    /** The NAL units of a buffer of 4-byte big-endian lengths and NAL units. */
    public static List<byte[]> lengthPrefixed(byte[] b, int len) {
        List<byte[]> out = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(b, 0, len);
        while (buf.remaining() >= 4) {
            int n = buf.getInt();
            if (n <= 0 || n > buf.remaining()) break;
            byte[] nal = new byte[n];
            buf.get(nal);
            out.add(nal);
        }
        return out;
    }

    private static byte[] avcC(byte[] config) {
        if (config.length > 0 && config[0] == 1) return config;
        byte[] sps = new byte[4], pps = new byte[0];
        for (byte[] nal : annexB(config, config.length)) {
            if ((nal[0] & 0x1F) == 7) sps = nal;
            if ((nal[0] & 0x1F) == 8) pps = nal;
        }
        ByteBuffer b = ByteBuffer.allocate(11 + sps.length + pps.length);
        b.put((byte) 1).put(sps[1]).put(sps[2]).put(sps[3]).put((byte) 0xFF).put((byte) 0xE1);
        b.putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps);
        return b.array();
    }

    private static byte[] hvcC(byte[] config) {
        if (config.length > 0 && config[0] == 1) return config;
        List<byte[]> nals = annexB(config, config.length);
        byte[] ptl = new byte[12];
        for (byte[] nal : nals) {
            if ((nal[0] >> 1 & 0x3F) == 33) {
                // The general profile_tier_level follows the SPS's 2-byte header and first byte.
                byte[] rbsp = unescape(nal);
                System.arraycopy(rbsp, 3, ptl, 0, Math.min(12, Math.max(0, rbsp.length - 3)));
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(1);
        o.writeBytes(ptl);
        o.writeBytes(new byte[] {(byte) 0xF0, 0, (byte) 0xFC, (byte) 0xFD, (byte) 0xF8, (byte) 0xF8, 0, 0, 0x0F});
        o.write(nals.size());
        for (byte[] nal : nals) {
            o.writeBytes(new byte[] {(byte) (0x80 | nal[0] >> 1 & 0x3F), 0, 1, (byte) (nal.length >> 8), (byte) nal.length});
            o.writeBytes(nal);
        }
        return o.toByteArray();
    }

    private static byte[] unescape(byte[] nal) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0, zeros = 0; i < nal.length; i++) {
            if (zeros >= 2 && nal[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = nal[i] == 0 ? zeros + 1 : 0;
            o.write(nal[i]);
        }
        return o.toByteArray();
    }

    /** av1C with seq_profile and the first operating point's level read from the sequence header OBU, 8-bit 4:2:0. */
    private static byte[] av1C(byte[] config) {
        int profile = 0, level = 0;
        for (int i = 0; i < config.length; ) {
            int h = config[i] & 0xFF, p = i + 1 + ((h & 4) != 0 ? 1 : 0);
            long size = config.length - p;
            if ((h & 2) != 0) {
                size = 0;
                for (int s = 0; p < config.length; s += 7) {
                    int x = config[p++] & 0xFF;
                    size |= (long) (x & 0x7F) << s;
                    if (x < 0x80) break;
                }
            }
            if ((h >> 3 & 15) == 1) {
                long bits = 0;
                for (int k = 0; k < 4; k++) bits = bits << 8 | (p + k < config.length ? config[p + k] & 0xFF : 0);
                profile = (int) (bits >>> 29);
                if ((bits >>> 27 & 1) != 0) level = (int) (bits >>> 22 & 31);
                else if ((bits >>> 26 & 1) == 0) level = (int) (bits >>> 3 & 31);
                break;
            }
            i = (int) (p + size);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 0x81, (byte) (profile << 5 | level), 0x0C, 0});
        o.writeBytes(config);
        return o.toByteArray();
    }
}
