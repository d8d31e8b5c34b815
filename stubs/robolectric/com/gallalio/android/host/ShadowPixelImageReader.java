// Stand-in for the buffers behind an ImageReader's surface, of which Robolectric's
// ShadowImageReader keeps no pixels (its images have no planes): software drawing into the
// surface (lockCanvas: a colour, or a bitmap scaled into a rectangle) lands in a buffer of the
// reader's size, and each posted buffer becomes the reader's next image, whose planes hold those
// pixels in the reader's format: YUV_420_888 as three planes Y, U, V (BT.601, video range), any
// other as one RGBA plane, 4 bytes a pixel. A closed reader takes no more buffers and hands
// out no more images.
package com.gallalio.android.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowPixelImageReader extends ShadowImageReader {

    @RealObject
    private ImageReader reader;
    private Surface surface;
    private volatile boolean closed;
    /** The ARGB pixels of the last posted buffer, for the next image set up. */
    private volatile int[] posted;

    @Implementation
    @Override
    protected synchronized Surface nativeGetSurface() {
        if (surface == null) {
            surface = new BufferSurface(super.nativeGetSurface());
        }
        return surface;
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE, methodName = "nativeImageSetup")
    @Override
    protected int nativeImageSetupFromU(Image image) {
        if (closed) {
            // A buffer's event queued before the close finds no buffer, as Android drops it.
            return 1;
        }
        final int status = super.nativeImageSetupFromU(image);
        if (status == 0) {
            ((ShadowPixelImage) Shadow.extract(image)).pixels = posted;
        }
        return status;
    }

    /** The reader's surface: a canvas over a buffer of the reader's size, queued to the reader when posted. */
    private final class BufferSurface extends Surface {
        private final Surface queue;
        private final int width = reader.getWidth(), height = reader.getHeight();
        private final Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        BufferSurface(Surface queue) {
            this.queue = queue;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(buffer) {
                @Override
                public void drawColor(int colour) {
                    buffer.eraseColor(colour);
                }

                /** Scales src of the bitmap (all of it when null) into dst of the buffer, nearest pixel. */
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    final Rect from = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    final Rect to = new Rect(dst);
                    if (from.isEmpty() || !to.intersect(0, 0, width, height)) {
                        return;
                    }
                    final int[] in = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    final int[] out = new int[to.width() * to.height()];
                    for (int y = 0; y < to.height(); y++) {
                        final int sy = from.top + (to.top + y - dst.top) * from.height() / dst.height();
                        for (int x = 0; x < to.width(); x++) {
                            out[y * to.width() + x] = in[sy * bitmap.getWidth() + from.left + (to.left + x - dst.left) * from.width() / dst.width()];
                        }
                    }
                    buffer.setPixels(out, 0, to.width(), to.left, to.top, to.width(), to.height());
                }
            };
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (closed) {
                return;
            }
            final int[] pixels = new int[width * height];
            buffer.getPixels(pixels, 0, width, 0, 0, width, height);
            posted = pixels;
            queue.unlockCanvasAndPost(canvas);
        }
    }

    /** An image of the reader: its planes are made from the buffer it was set up with. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPixelImage extends ShadowSurfaceImage {
        @RealObject
        private Image image;
        private volatile int[] pixels;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws ReflectiveOperationException {
            final int w = image.getWidth(), h = image.getHeight();
            final int[] argb = pixels != null ? pixels : new int[w * h];
            final ByteBuffer[] data;
            final int[] rowStride, pixelStride;
            if (image.getFormat() == ImageFormat.YUV_420_888) {
                final int cw = w / 2, ch = h / 2;
                data = new ByteBuffer[] {ByteBuffer.allocateDirect(w * h), ByteBuffer.allocateDirect(cw * ch), ByteBuffer.allocateDirect(cw * ch)};
                rowStride = new int[] {w, cw, cw};
                pixelStride = new int[] {1, 1, 1};
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        final int c = argb[y * w + x], r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                        data[0].put(y * w + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                        if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < cw && y / 2 < ch) {
                            data[1].put(y / 2 * cw + x / 2, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                            data[2].put(y / 2 * cw + x / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                        }
                    }
                }
            } else {
                data = new ByteBuffer[] {ByteBuffer.allocateDirect(w * h * 4)};
                rowStride = new int[] {w * 4};
                pixelStride = new int[] {4};
                for (int i = 0; i < w * h; i++) {
                    data[0].putInt(i * 4, argb[i] << 8 | argb[i] >>> 24);
                }
            }
            final Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true, image.getClass().getClassLoader());
            final Constructor<?> plane = planeType.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            final Object planes = Array.newInstance(planeType, data.length);
            for (int p = 0; p < data.length; p++) {
                Array.set(planes, p, plane.newInstance(image, rowStride[p], pixelStride[p], data[p]));
            }
            return planes;
        }
    }
}
