// Stands in for the native library "openh264jni" (OpenH264) behind OpenH264.Encoder: encodes
// I420 frames to H.264 Annex-B through jcodec's H264Encoder (baseline, I and P frames). A key frame
// comes at least every two seconds (the wrapper's clock-driven key frames don't come while the host's
// clock stands still), so a client joining a running stream soon gets one.
package com.gallalio.android.OpenH264;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Encoder.class, isInAndroidSdk = false)
public class ShadowEncoder {
    /** Bits per macroblock when no bitrate is set. */
    private static final int DEFAULT_BITS_PER_MB = 256;
    /** jcodec sizes frame_num from this and does not wrap it: an IDR comes at least this often. */
    private static final int MAX_KEY_INTERVAL = 256;

    private H264Encoder encoder;
    private H264FixedRateControl rateControl;
    private Picture picture;
    private int width, height, fps;
    private int sinceKey;
    private long lastKeyNanos;
    private boolean forceIntra, lastKey;
    private byte[] spsPps;

    @Implementation
    protected long createEncoder(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        rateControl = new H264FixedRateControl(DEFAULT_BITS_PER_MB);
        encoder = new H264Encoder(rateControl);
        encoder.setKeyInterval(MAX_KEY_INTERVAL);
        setBitrate(1, bitrate);
        picture = Picture.createCropped((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J,
                new Rect(0, 0, width, height));
        forceIntra = true;
        spsPps = null;
        return 1;
    }

    @Implementation
    protected void destroyEncoder(long handle) {
        encoder = null;
        picture = null;
    }

    @Implementation
    protected void setBitrate(long handle, int bitrate) {
        if (rateControl == null) return;
        int mbs = ((width + 15) >> 4) * ((height + 15) >> 4);
        rateControl.setRate(bitrate > 0 && fps > 0 ? Math.max(16, bitrate / fps / mbs) : DEFAULT_BITS_PER_MB);
    }

    @Implementation
    protected void forceIntraFrame(long handle) {
        forceIntra = true;
    }

    @Implementation
    protected boolean lastFrameIsKeyFrame(long handle) {
        return lastKey;
    }

    @Implementation
    protected ByteBuffer getSpsPpsData(long handle) {
        return spsPps == null ? null : direct(spsPps, 0, spsPps.length);
    }

    /**
     * Reads the frame from the buffer's start, as native code does; its size comes from
     * createEncoder, and pts and killFrame are not used.
     */
    @Implementation
    protected ByteBuffer encodeFrameI420(long handle, ByteBuffer i420, int size, int pts, int killFrame) {
        if (encoder == null || size < width * height * 3 / 2) return null;
        byte[][] planes = picture.getData();
        for (int p = 0; p < 3; p++) {
            int w = p == 0 ? width : width / 2, h = p == 0 ? height : height / 2;
            int stride = picture.getPlaneWidth(p);
            int off = (p == 0 ? 0 : p == 1 ? width * height : width * height * 5 / 4);
            for (int y = 0; y < picture.getPlaneHeight(p); y++) {
                int sy = Math.min(y, h - 1);
                for (int x = 0; x < stride; x++) {
                    // jcodec keeps samples as signed bytes around 0; the padding repeats the edge.
                    planes[p][y * stride + x] = (byte) ((i420.get(off + sy * w + Math.min(x, w - 1)) & 0xff) - 128);
                }
            }
        }
        ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        // Key frames come when asked for (forceIntraFrame), after two seconds, or after MAX_KEY_INTERVAL frames.
        boolean key = forceIntra || System.nanoTime() - lastKeyNanos >= 2_000_000_000L || sinceKey >= MAX_KEY_INTERVAL - 1;
        if (key) lastKeyNanos = System.nanoTime();
        sinceKey = key ? 0 : sinceKey + 1;
        ByteBuffer coded = encoder.doEncodeFrame(picture, out, key, sinceKey, key ? SliceType.I : SliceType.P);
        forceIntra = false;
        lastKey = key;
        // Annex-B NAL units: SPS (7) and PPS (8) are kept for getSpsPpsData, the rest is the frame.
        byte[] data = new byte[coded.remaining()];
        coded.get(data);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length), params = new ByteArrayOutputStream();
        int start = nextStart(data, 0);
        while (start < data.length) {
            int end = nextStart(data, start + 3);
            int nal = start;
            while (data[nal] == 0) nal++;
            int type = data[nal + 1] & 0x1f;
            (type == 7 || type == 8 ? params : frame).write(data, start, end - start);
            start = end;
        }
        if (params.size() > 0) spsPps = params.toByteArray();
        return direct(frame.toByteArray(), 0, frame.size());
    }

    /** Index of the next start code (00 00 01, with any leading zeros) at or after from. */
    static int nextStart(byte[] d, int from) {
        for (int i = from; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                while (i > from && d[i - 1] == 0) i--;
                return i;
            }
        }
        return d.length;
    }

    static ByteBuffer direct(byte[] data, int off, int len) {
        ByteBuffer b = ByteBuffer.allocateDirect(len);
        b.put(data, off, len).flip();
        return b;
    }
}
