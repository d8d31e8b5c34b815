// Stands in for the native AAC encoder library ("adts") behind Adts.Encoder. Maven Central serves
// no pure-Java AAC encoder, so this is a plain AAC-LC encoder of its own: long blocks only (sine
// window MDCT), one scalefactor for the whole frame raised until the frame fits the bitrate, every
// band in the escape codebook (its Huffman tables and band edges are read from jcodec's AAC
// tables), no TNS, M/S or psychoacoustics; mono or stereo, in ADTS frames.
package com.gallalio.android.Adts;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Encoder.class, isInAndroidSdk = false)
public class ShadowEncoder {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /** Bits per second per channel. */
    private static final int BITRATE = 64000;
    private static int[] codes11, bits11, sfCodes, sfBits;
    private static int[][] bandOffsets;
    private static float[] cosTable, window;

    private int channels, rateIndex, filled;
    private float[][] previous, current;
    private final ArrayDeque<ByteBuffer> frames = new ArrayDeque<>();

    @Implementation
    protected long openEncoder(int sampleRate, int channels) {
        rateIndex = -1;
        for (int i = 0; i < RATES.length; i++) if (RATES[i] == sampleRate) rateIndex = i;
        if (rateIndex < 0 || channels < 1 || channels > 2) return 0;
        this.channels = channels;
        previous = new float[channels][1024];
        current = new float[channels][1024];
        filled = 0;
        frames.clear();
        loadTables();
        return 1;
    }

    @Implementation
    protected void closeEncoder(long handle) {
        frames.clear();
    }

    /** Native code reads from the buffer's start: little-endian 16-bit interleaved samples. */
    @Implementation
    protected void encodePcm(long handle, ByteBuffer pcm, int length) {
        for (int i = 0; i + 2 * channels <= length; i += 2 * channels) {
            for (int c = 0; c < channels; c++) {
                current[c][filled] = (short) ((pcm.get(i + 2 * c) & 0xff) | (pcm.get(i + 2 * c + 1) << 8));
            }
            if (++filled == 1024) {
                frames.add(frame());
                filled = 0;
            }
        }
    }

    @Implementation
    protected ByteBuffer nextFrame(long handle) {
        return frames.poll();
    }

    private ByteBuffer frame() {
        Bits raw = new Bits();
        raw.put(channels == 1 ? 0 : 1, 3);   // SCE or CPE
        raw.put(0, 4);                        // element instance tag
        if (channels == 2) raw.put(0, 1);     // no common window
        for (int c = 0; c < channels; c++) {
            float[] block = new float[2048];
            System.arraycopy(previous[c], 0, block, 0, 1024);
            System.arraycopy(current[c], 0, block, 1024, 1024);
            System.arraycopy(current[c], 0, previous[c], 0, 1024);
            channelStream(raw, mdct(block));
        }
        raw.put(7, 3);                        // END
        byte[] payload = raw.bytes();
        int length = payload.length + 7;
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | rateIndex << 2 | channels >> 2),
                (byte) ((channels & 3) << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC};
        ByteBuffer out = ByteBuffer.allocateDirect(length);
        out.put(adts).put(payload).flip();
        return out;
    }

    /** X[k] = 2 * sum w[n] x[n] cos(2 pi / 2048 (n + 512.5)(k + 1/2)), the standard's forward MDCT. */
    private static float[] mdct(float[] block) {
        float[] spectrum = new float[1024];
        for (int n = 0; n < 2048; n++) block[n] *= window[n];
        for (int k = 0; k < 1024; k++) {
            float sum = 0;
            int step = 2 * (2 * k + 1);
            for (int n = 0, m = 1025 * (2 * k + 1) & 8191; n < 2048; n++, m = (m + step) & 8191) sum += block[n] * cosTable[m];
            spectrum[k] = 2 * sum;
        }
        return spectrum;
    }

    /** One individual channel stream; the scalefactor rises until it fits the bit budget. */
    private void channelStream(Bits out, float[] spectrum) {
        int[] offsets = bandOffsets[rateIndex];
        int bands = offsets.length - 1;
        float max = 0;
        for (float v : spectrum) max = Math.max(max, Math.abs(v));
        // Smallest scalefactor whose largest value stays within the escape codebook's 8191.
        int sf = max == 0 ? 100 : Math.max(0, (int) Math.ceil(100 + 4 * Math.log(max / Math.pow(8191, 4 / 3.0)) / Math.log(2)));
        int budget = BITRATE * 1024 / RATES[rateIndex];
        Bits ics;
        do {
            ics = new Bits();
            int[] q = new int[1024];
            double gain = Math.pow(2, -(sf - 100) / 4.0);
            for (int k = 0; k < 1024; k++) {
                int v = Math.min(8191, (int) (Math.pow(Math.abs(spectrum[k]) * gain, 0.75) + 0.4054));
                q[k] = spectrum[k] < 0 ? -v : v;
            }
            boolean[] coded = new boolean[bands];
            for (int b = 0; b < bands; b++) {
                for (int k = offsets[b]; k < offsets[b + 1]; k++) coded[b] |= q[k] != 0;
            }
            ics.put(Math.min(sf, 255), 8);    // global gain
            ics.put(0, 1);                    // ics_reserved_bit
            ics.put(0, 2);                    // ONLY_LONG_SEQUENCE
            ics.put(0, 1);                    // sine window
            ics.put(bands, 6);                // max_sfb
            ics.put(0, 1);                    // no prediction
            for (int b = 0; b < bands; ) {    // sections: runs of zero (0) or escape (11) bands
                int end = b;
                while (end < bands && coded[end] == coded[b]) end++;
                ics.put(coded[b] ? 11 : 0, 4);
                int run = end - b;
                for (; run >= 31; run -= 31) ics.put(31, 5);
                ics.put(run, 5);
                b = end;
            }
            for (int b = 0; b < bands; b++) {  // every scalefactor equals the global gain
                if (coded[b]) ics.put(sfCodes[60], sfBits[60]);
            }
            ics.put(0, 3);                    // no pulse, TNS or gain control data
            for (int b = 0; b < bands; b++) {
                if (!coded[b]) continue;
                for (int k = offsets[b]; k < offsets[b + 1]; k += 2) {
                    int y = Math.abs(q[k]), z = Math.abs(q[k + 1]);
                    int index = Math.min(y, 16) * 17 + Math.min(z, 16);
                    ics.put(codes11[index], bits11[index]);
                    if (y != 0) ics.put(q[k] < 0 ? 1 : 0, 1);
                    if (z != 0) ics.put(q[k + 1] < 0 ? 1 : 0, 1);
                    if (y >= 16) escape(ics, y);
                    if (z >= 16) escape(ics, z);
                }
            }
            sf += 2;
        } while (ics.size > budget && sf < 255);
        out.append(ics);
    }

    private static void escape(Bits out, int value) {
        int n = 31 - Integer.numberOfLeadingZeros(value);
        for (int i = 4; i < n; i++) out.put(1, 1);
        out.put(0, 1);
        out.put(value - (1 << n), n);
    }

    private static synchronized void loadTables() {
        if (codes11 != null) return;
        try {
            Class<?> tab = Class.forName("org.jcodec.codecs.aac.blocks.AACTab");
            codes11 = (int[]) table(tab, "codes11");
            bits11 = (int[]) table(tab, "bits11");
            sfCodes = (int[]) table(tab, "ff_aac_scalefactor_code");
            sfBits = (int[]) table(tab, "ff_aac_scalefactor_bits");
            bandOffsets = (int[][]) table(tab, "ff_swb_offset_1024");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        cosTable = new float[8192];
        for (int m = 0; m < 8192; m++) cosTable[m] = (float) Math.cos(2 * Math.PI * m / 8192);
        window = new float[2048];
        for (int n = 0; n < 2048; n++) window[n] = (float) Math.sin(Math.PI * (n + 0.5) / 2048);
    }

    private static Object table(Class<?> tab, String name) throws ReflectiveOperationException {
        Field f = tab.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** MSB-first bit writer. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private long pending;
        private int pendingBits, size;

        void put(int value, int n) {
            pending = pending << n | (value & ((1L << n) - 1));
            pendingBits += n;
            size += n;
            while (pendingBits >= 8) {
                pendingBits -= 8;
                bytes.write((int) (pending >> pendingBits));
            }
        }

        void append(Bits other) {
            byte[] whole = other.bytes.toByteArray();
            for (byte b : whole) put(b & 0xff, 8);
            put((int) other.pending, other.pendingBits);
        }

        /** The bits so far, the last byte padded with zeros. */
        byte[] bytes() {
            if (pendingBits > 0) put(0, 8 - pendingBits);
            return bytes.toByteArray();
        }
    }
}
