// Stands in for the native library "opus-jni" (libopus and libogg) behind OggOpus.Codec: 16-bit
// PCM is encoded to Opus through Concentus (a pure-Java Opus port) and put in Ogg pages.
package com.gallalio.android.OggOpus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadow instance keeps one OggOpusStream, made by initEncoder and dropped by destroyEncoder;
 * while there is none, encode and getOggHeader give null. The stream gathers interleaved samples
 * into 20 ms frames, encodes each frame with Concentus and wraps the packets in Ogg pages with
 * their own CRC. Any rate of 8000 Hz or more opens here, while libopus's own encoder takes only 8,
 * 12, 16, 24 or 48 kHz. Other rates reach Concentus only after this stub resamples them linearly
 * to 48 kHz.
 */
@Implements(value = Codec.class, isInAndroidSdk = false)
public class ShadowCodec {
    private OggOpusStream stream;

    @Implementation
    protected long initEncoder(int sampleRate, int channels) {
        stream = OggOpusStream.open(sampleRate, channels);
        return stream == null ? 0 : 1;
    }

    @Implementation
    protected void destroyEncoder(long handle) {
        stream = null;
    }

    @Implementation
    protected ByteBuffer encode(long handle, ByteBuffer pcm, int length) {
        return stream == null ? null : stream.encode(pcm, length);
    }

    @Implementation
    protected ByteBuffer getOggHeader(long handle) {
        return stream == null ? null : stream.header();
    }

    /**
     * One Ogg Opus stream: getOggHeader gives the OpusHead and OpusTags pages; encode gives one
     * page with the 20 ms packets that the PCM so far completes, or null when it completes none.
     */
    static final class OggOpusStream {
        private final OpusEncoder encoder;
        private final int inputRate, codecRate, channels, frameSamples, serial;
        private final short[] pending;
        private int pendingLength;
        private final double step;
        private final short[] previous;
        private double position;
        private long granule;
        private int sequence = 2;

        /** Null when libopus would refuse the parameters. */
        static OggOpusStream open(int sampleRate, int channels) {
            try {
                return sampleRate >= 8000 && (channels == 1 || channels == 2) ? new OggOpusStream(sampleRate, channels) : null;
            } catch (OpusException e) {
                return null;
            }
        }

        private OggOpusStream(int sampleRate, int channels) throws OpusException {
            inputRate = sampleRate;
            this.channels = channels;
            // Opus takes 8, 12, 16, 24 or 48 kHz; other rates are resampled (linearly) to 48 kHz.
            codecRate = sampleRate == 8000 || sampleRate == 12000 || sampleRate == 16000 || sampleRate == 24000 ? sampleRate : 48000;
            step = (double) sampleRate / codecRate;
            previous = new short[channels];
            encoder = new OpusEncoder(codecRate, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            frameSamples = codecRate / 50;
            pending = new short[frameSamples * channels];
            serial = new Random().nextInt();
        }

        ByteBuffer header() {
            int preSkip = encoder.getLookahead() * (48000 / codecRate);
            ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) channels)
                    .putShort((short) preSkip).putInt(inputRate).putShort((short) 0).put((byte) 0);
            byte[] vendor = "Concentus".getBytes(StandardCharsets.US_ASCII);
            ByteBuffer tags = ByteBuffer.allocate(16 + vendor.length).order(ByteOrder.LITTLE_ENDIAN);
            tags.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length).put(vendor).putInt(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            page(out, 2, 0, 0, List.of(head.array()));
            page(out, 0, 0, 1, List.of(tags.array()));
            return direct(out.toByteArray());
        }

        ByteBuffer encode(ByteBuffer pcm, int length) {
            List<byte[]> packets = new ArrayList<>();
            int frames = length / 2 / channels;
            // Native code reads from the buffer's start: little-endian 16-bit interleaved samples.
            for (int f = 0; f < frames; f++) {
                if (codecRate == inputRate) {
                    for (int c = 0; c < channels; c++) pending[pendingLength++] = sample(pcm, f * channels + c);
                    if (pendingLength == pending.length) packets.add(encodePending());
                    continue;
                }
                // Linear resampling between the previous input frame and this one.
                for (; position < 1; position += step) {
                    for (int c = 0; c < channels; c++) {
                        int now = sample(pcm, f * channels + c);
                        pending[pendingLength++] = (short) (previous[c] + (now - previous[c]) * position);
                    }
                    if (pendingLength == pending.length) packets.add(encodePending());
                }
                position -= 1;
                for (int c = 0; c < channels; c++) previous[c] = sample(pcm, f * channels + c);
            }
            if (packets.isEmpty()) return null;
            // One page for the chunk, or more when its packets need over 255 lacing values.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            List<byte[]> onPage = new ArrayList<>();
            int segments = 0;
            for (byte[] packet : packets) {
                if (segments + packet.length / 255 + 1 > 255) {
                    page(out, 0, granule, sequence++, onPage);
                    onPage.clear();
                    segments = 0;
                }
                onPage.add(packet);
                segments += packet.length / 255 + 1;
                // The granule position counts 48 kHz samples, whatever the coding rate.
                granule += 960;
            }
            page(out, 0, granule, sequence++, onPage);
            return direct(out.toByteArray());
        }

        private static short sample(ByteBuffer pcm, int index) {
            return (short) ((pcm.get(2 * index) & 0xff) | (pcm.get(2 * index + 1) << 8));
        }

        private byte[] encodePending() {
            byte[] packet = new byte[1500];
            try {
                int size = encoder.encode(pending, 0, frameSamples, packet, 0, packet.length);
                pendingLength = 0;
                return Arrays.copyOf(packet, size);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Writes one Ogg page holding whole packets (flags: 2 first page). */
        private void page(ByteArrayOutputStream out, int flags, long granule, int sequence, List<byte[]> packets) {
            ByteArrayOutputStream lacing = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
            for (byte[] p : packets) {
                for (int n = p.length; ; n -= 255) {
                    lacing.write(Math.min(n, 255));
                    if (n < 255) break;
                }
                body.write(p, 0, p.length);
            }
            ByteBuffer h = ByteBuffer.allocate(27 + lacing.size() + body.size()).order(ByteOrder.LITTLE_ENDIAN);
            h.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) flags).putLong(granule)
                    .putInt(serial).putInt(sequence).putInt(0).put((byte) lacing.size());
            h.put(lacing.toByteArray()).put(body.toByteArray());
            byte[] page = h.array();
            int crc = 0;
            for (byte b : page) {
                crc ^= (b & 0xff) << 24;
                for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
            h.putInt(22, crc);
            out.write(page, 0, page.length);
        }

        static ByteBuffer direct(byte[] data) {
            ByteBuffer b = ByteBuffer.allocateDirect(data.length);
            b.put(data).flip();
            return b;
        }
    }
}
