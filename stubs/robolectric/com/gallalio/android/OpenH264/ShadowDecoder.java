// Stands in for the native library "openh264jni" (OpenH264 and its image helpers) behind
// OpenH264.Decoder: decodes H.264 Annex-B to I420 planes through jcodec's H264Decoder; the static
// helpers scale, copy and convert the pixels themselves.
package com.gallalio.android.OpenH264;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Decoder.class, isInAndroidSdk = false)
public class ShadowDecoder {
    private H264Decoder decoder;
    private byte[][] buffers;
    private int width, height;

    /**
     * In this stub, createDecoder always returns 1, and every method ignores its handle argument.
     * The decoder, buffers and size belong to this shadow instance, so each Decoder object has its
     * own state whatever handle is passed.
     */
    @Implementation
    protected long createDecoder() {
        decoder = new H264Decoder();
        buffers = null;
        width = height = 0;
        return 1;
    }

    @Implementation
    protected void destroyDecoder(long handle) {
        decoder = null;
        buffers = null;
    }

    @Implementation
    protected int getDecodedWidth(long handle) {
        return width;
    }

    @Implementation
    protected int getDecodedHeight(long handle) {
        return height;
    }

    @Implementation
    protected ByteBuffer[] decodeFrame(long handle, ByteBuffer annexB, int size) {
        if (decoder == null) return null;
        // Native code reads size bytes from the buffer's start, whatever its position.
        ByteBuffer data = annexB.duplicate();
        data.limit(size).position(0);
        Picture pic = null;
        for (int attempt = 0; attempt < 2 && pic == null; attempt++) {
            try {
                // Buffers are sized from the SPS: at the first one, and again when a picture no
                // longer fits (a new size).
                if (buffers == null || attempt > 0) {
                    Size s = decoder.getCodecMeta(data.duplicate()).getSize();
                    int area = ((s.getWidth() + 15) & ~15) * ((s.getHeight() + 15) & ~15);
                    buffers = new byte[][] {new byte[area], new byte[area / 4], new byte[area / 4]};
                }
                pic = decoder.decodeFrame(data.duplicate(), buffers);
            } catch (RuntimeException e) {
                if (attempt > 0) return null;
            }
        }
        if (pic == null) return null;
        width = pic.getCroppedWidth();
        height = pic.getCroppedHeight();
        ByteBuffer[] planes = new ByteBuffer[3];
        for (int p = 0; p < 3; p++) {
            int shift = p == 0 ? 0 : 1;
            int w = width >> shift, h = height >> shift, stride = pic.getPlaneWidth(p);
            int x0 = pic.getStartX() >> shift, y0 = pic.getStartY() >> shift;
            byte[] src = pic.getPlaneData(p);
            ByteBuffer plane = ByteBuffer.allocateDirect(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    plane.put((byte) (src[(y0 + y) * stride + x0 + x] + 128));
                }
            }
            plane.flip();
            planes[p] = plane;
        }
        return planes;
    }

    /** Box filter: each target pixel is the mean of the source pixels it covers. */
    @Implementation
    protected static void nativeScaleLuminanceBuffer(ByteBuffer src, int srcStride, int srcWidth, int srcHeight, ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int sy0 = y * srcHeight / dstHeight, sy1 = Math.max(sy0 + 1, (y + 1) * srcHeight / dstHeight);
            for (int x = 0; x < dstWidth; x++) {
                int sx0 = x * srcWidth / dstWidth, sx1 = Math.max(sx0 + 1, (x + 1) * srcWidth / dstWidth);
                int sum = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    for (int sx = sx0; sx < sx1; sx++) sum += src.get(sy * srcStride + sx) & 0xff;
                }
                dst.put(y * dstStride + x, (byte) (sum / ((sy1 - sy0) * (sx1 - sx0))));
            }
        }
    }

    @Implementation
    protected static void nativeI420toImage(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int yRowStride, int uRowStride, int vRowStride, int uPixelStride, int vPixelStride, int cropTop, int cropLeft, int cropWidth, int cropHeight, ByteBuffer i420, int width, int height) {
        int w = Math.min(width, cropWidth), h = Math.min(height, cropHeight);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                put(yPlane, (cropTop + y) * yRowStride + cropLeft + x, i420.get(y * width + x));
            }
        }
        int cw = width / 2, uBase = width * height, vBase = uBase + cw * (height / 2);
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                put(uPlane, (cropTop / 2 + y) * uRowStride + (cropLeft / 2 + x) * uPixelStride, i420.get(uBase + y * cw + x));
                put(vPlane, (cropTop / 2 + y) * vRowStride + (cropLeft / 2 + x) * vPixelStride, i420.get(vBase + y * cw + x));
            }
        }
    }

    /**
     * In this stub, writes whose index lies at or past the plane's limit are silently dropped
     * instead of failing, so a crop larger than the target planes leaves their ends unwritten.
     */
    private static void put(ByteBuffer plane, int index, byte value) {
        if (index < plane.limit()) plane.put(index, value);
    }

    /**
     * BT.601 limited-range I420 (chroma from 2x2 means) into i420, and the pixels' alpha, one byte
     * a pixel at full size, into alpha.
     */
    @Implementation
    protected static void nativeBitmapRGBAToI420Alpha(Bitmap bitmap, ByteBuffer i420, ByteBuffer alpha) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), cw = w / 2, ch = h / 2;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < w * h; i++) {
            int c = argb[i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            i420.put(i, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            alpha.put(i, (byte) (c >>> 24));
        }
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int c = argb[(2 * y + (k >> 1)) * w + 2 * x + (k & 1)];
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                r >>= 2;
                g >>= 2;
                b >>= 2;
                i420.put(w * h + y * cw + x, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                i420.put(w * h + cw * ch + y * cw + x, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }
}
