// Stand-in for the capture side of the native library "USBVideo" (shared by ShadowUVCCamera and
// ShadowSuperCamera): a camera whose sensor is a moving colour-bar test pattern. A thread makes
// I420 frames at the set size and frame interval and hands them, mirrored and turned as the
// library was told, to the callbacks the library calls; an MJPEG camera also sends each captured
// frame as a real JPEG to the raw callback, and an H.264 camera sends only an Annex-B stream
// (jcodec's encoder) to the raw callback. Each delivered frame is also drawn into the preview
// surface (setPreviewDisplay), as the library does.
package com.gallalio.android.USBVideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

class PatternCamera implements Runnable {
    // 75% colour bars (white, yellow, cyan, green, magenta, red, blue, black), BT.601 video range.
    private static final int[] BAR_Y = {180, 162, 131, 112, 84, 65, 35, 16};
    private static final int[] BAR_U = {128, 44, 156, 72, 184, 100, 212, 128};
    private static final int[] BAR_V = {128, 142, 44, 58, 198, 212, 114, 128};

    /** Captured size, format and frame interval in 100 ns units; read when the thread starts. */
    int width = 640, height = 480, fourcc = UVCCamera.mjpegFourcc;
    long interval = 333333;
    /** Quarter turns clockwise applied to the delivered frames, 0 to 3; followed live. */
    volatile int rotate;
    /** Mirrors the delivered frames left to right (flipX) and top to bottom (flipY), before the turn; followed live. */
    volatile boolean flipX, flipY;
    volatile IFrameCallback frameCallback;
    volatile IRawCallback rawCallback;
    volatile float frameRate;
    /** Set by requestFrame: the next H.264 frame is an IDR frame with SPS and PPS. */
    volatile boolean keyFrameRequested;
    /** The preview surface each delivered frame is drawn into; null for none. */
    volatile Surface preview;
    private volatile Thread thread;
    // deliver's state
    private ByteBuffer rotated;
    private int turns = -1, lastWidth, lastHeight;
    private int[] argb;
    private Bitmap picture;

    int outputWidth() {
        return (rotate & 1) == 0 ? width : height;
    }

    int outputHeight() {
        return (rotate & 1) == 0 ? height : width;
    }

    boolean isRunning() {
        return thread != null;
    }

    synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "pattern-camera");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Ends the frame thread and waits for it, unless called from a callback on that thread. The
     * thread is woken, not interrupted, so no channel the callbacks use gets closed.
     */
    void stop() {
        final Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        frameRate = 0;
    }

    @Override
    public void run() {
        final Thread self = Thread.currentThread();
        final int w = width, h = height;
        final long periodNs = Math.max(interval, 1) * 100;
        final ByteBuffer captured = ByteBuffer.allocateDirect(w * h * 3 / 2);
        final ByteBuffer jpeg = ByteBuffer.allocateDirect(w * h * 2);
        final boolean h264 = fourcc == UVCCamera.h264Fourcc;
        final H264Encoder encoder = h264 ? H264Encoder.createH264Encoder() : null;
        final Picture picture = h264 ? Picture.create(w, h, ColorSpace.YUV420J) : null;
        final ByteBuffer encoded = h264 ? ByteBuffer.allocate(encoder.estimateBufferSize(picture)) : null;
        synchronized (this) {
            turns = -1;
        }
        long next = System.nanoTime(), rateStart = next;
        int rateCount = 0;
        for (long n = 0; thread == self; n++) {
            fill(captured.clear(), w, h, n);
            final IRawCallback raw = rawCallback;
            try {
                if (h264) {
                    // The camera sends only the stream; the app decodes it and hands the
                    // pictures back through addImageFrame.
                    if (raw != null) {
                        final byte[][] planes = picture.getData();
                        for (int p = 0, off = 0; p < 3; off += planes[p].length, p++)
                            for (int i = 0; i < planes[p].length; i++)
                                planes[p][i] = (byte) ((captured.get(off + i) & 0xff) - 128);
                        encoded.clear();
                        final ByteBuffer au = keyFrameRequested ? encoder.encodeIDRFrame(picture, encoded)
                                : encoder.encodeFrame(picture, encoded).getData();
                        keyFrameRequested = false;
                        final ByteBuffer direct = ByteBuffer.allocateDirect(au.remaining());
                        direct.put(au).flip();
                        raw.onRaw(direct, System.nanoTime() / 1000);
                    }
                } else {
                    if (raw != null && fourcc == UVCCamera.mjpegFourcc) {
                        final int len = toJpeg(captured, w, h, 85, jpeg);
                        jpeg.clear().limit(Math.max(len, 0));
                        raw.onRaw(jpeg, System.nanoTime() / 1000);
                    }
                    deliver(captured, w, h);
                }
            } catch (RuntimeException e) {
                Log.w("PatternCamera", "frame callback failed", e);
            }
            rateCount++;
            long now = System.nanoTime();
            if (now - rateStart >= 1_000_000_000L) {
                frameRate = rateCount * 1e9f / (now - rateStart);
                rateStart = now;
                rateCount = 0;
                final IFrameCallback callback = frameCallback;
                if (callback != null)
                    callback.onFrameRateUpdated(frameRate);
            }
            next += periodNs;
            if (next < now - periodNs)
                next = now; // fell behind: no burst to catch up
            try {
                synchronized (this) {
                    for (long wait = next - now; thread == self && wait > 0; wait = next - System.nanoTime())
                        wait(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Hands an I420 frame w x h, mirrored by flipX and flipY and turned by rotate, to the frame
     * callback: a size change first when the output size changed (w x h, the size before the turn,
     * which the app stores and turns itself), then onFramePreprocess, and onFrame when that returns
     * true.
     */
    synchronized void deliver(ByteBuffer i420, int w, int h) {
        final IFrameCallback callback = frameCallback;
        final int r = rotate & 3, size = w * h * 3 / 2;
        final int ow = (r & 1) == 0 ? w : h, oh = (r & 1) == 0 ? h : w;
        // A mirror top to bottom is one left to right, turned half round.
        final int turn = (r + (flipY ? 2 : 0)) & 3;
        final boolean mirror = flipX != flipY;
        ByteBuffer frame = i420;
        if (turn != 0 || mirror) {
            if (rotated == null || rotated.capacity() < size)
                rotated = ByteBuffer.allocateDirect(size);
            rotate(whole(i420), w, h, rotated.clear(), turn, mirror);
            frame = rotated;
        }
        if (r != turns || ow != lastWidth || oh != lastHeight) {
            turns = r;
            lastWidth = ow;
            lastHeight = oh;
            if (callback != null)
                callback.onFrameSizeChanged(w, h);
        }
        frame.clear().limit(size);
        if (callback != null && callback.onFramePreprocess(frame, ow, oh, fourcc)) {
            frame.clear().limit(size);
            callback.onFrame(frame, ow, oh);
        }
        final Surface surface = preview;
        if (surface != null)
            show(surface, whole(frame), ow, oh);
    }

    /** Draws the I420 frame w x h into the surface, scaled to its canvas; an unusable surface gets nothing. */
    private void show(Surface surface, ByteBuffer i420, int w, int h) {
        if (argb == null || argb.length != w * h) {
            argb = new int[w * h];
            picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        toArgb(i420, w, h, argb);
        picture.setPixels(argb, 0, w, 0, 0, w, h);
        try {
            final Canvas canvas = surface.lockCanvas(null);
            final Rect target = canvas.getWidth() > 0 ? new Rect(0, 0, canvas.getWidth(), canvas.getHeight()) : new Rect(0, 0, w, h);
            canvas.drawBitmap(picture, null, target, null);
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException unusable) {
            // Released, or not a surface this host can draw into.
        }
    }

    /** Colour bars with a light square that moves with the frame number. */
    static void fill(ByteBuffer f, int w, int h, long n) {
        final byte[] y = new byte[w], u = new byte[w / 2], v = new byte[w / 2];
        for (int x = 0; x < w; x++)
            y[x] = (byte) BAR_Y[x * 8 / w];
        for (int x = 0; x < w / 2; x++) {
            u[x] = (byte) BAR_U[x * 16 / w];
            v[x] = (byte) BAR_V[x * 16 / w];
        }
        final int cw = w / 2, uOff = w * h, vOff = uOff + cw * (h / 2);
        for (int row = 0; row < h; row++)
            f.put(row * w, y);
        for (int row = 0; row < h / 2; row++) {
            f.put(uOff + row * cw, u);
            f.put(vOff + row * cw, v);
        }
        final int size = Math.max(2, h / 4) & ~1;
        final int travelX = Math.max(1, w - size), travelY = Math.max(1, h - size);
        final int bx = (int) (n * 8 % (2L * travelX)), by = (int) (n * 4 % (2L * travelY));
        final int x0 = (bx < travelX ? bx : 2 * travelX - bx) & ~1;
        final int y0 = (by < travelY ? by : 2 * travelY - by) & ~1;
        for (int row = y0; row < Math.min(h, y0 + size); row++)
            for (int x = x0; x < Math.min(w, x0 + size); x++)
                f.put(row * w + x, (byte) 235);
        for (int row = y0 / 2; row < Math.min(h / 2, (y0 + size) / 2); row++)
            for (int x = x0 / 2; x < Math.min(cw, (x0 + size) / 2); x++) {
                f.put(uOff + row * cw + x, (byte) 128);
                f.put(vOff + row * cw + x, (byte) 128);
            }
    }

    /** Turns an I420 frame w x h, first mirrored left to right with mirror, by quarter turns clockwise into dst. */
    static void rotate(ByteBuffer src, int w, int h, ByteBuffer dst, int turns, boolean mirror) {
        final int ySize = w * h, cSize = (w / 2) * (h / 2);
        rotatePlane(src, 0, w, h, dst, turns, mirror);
        rotatePlane(src, ySize, w / 2, h / 2, dst, turns, mirror);
        rotatePlane(src, ySize + cSize, w / 2, h / 2, dst, turns, mirror);
    }

    private static void rotatePlane(ByteBuffer s, int off, int w, int h, ByteBuffer d, int turns, boolean mirror) {
        final int dw = (turns & 1) == 0 ? w : h;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                final int dx = turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - x : turns == 3 ? y : x;
                final int dy = turns == 1 ? x : turns == 2 ? h - 1 - y : turns == 3 ? w - 1 - x : y;
                d.put(off + dy * dw + dx, s.get(off + y * w + (mirror ? w - 1 - x : x)));
            }
    }

    /**
     * Encodes the I420 frame at the start of src as a baseline JPEG written from the start of
     * dst; returns its length, or -1 when dst is too small or encoding fails.
     */
    static int toJpeg(ByteBuffer src, int w, int h, int quality, ByteBuffer dst) {
        src = whole(src);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        toArgb(src, w, h, ((DataBufferInt) image.getRaster().getDataBuffer()).getData());
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            final ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            return -1;
        } finally {
            writer.dispose();
        }
        final byte[] data = bytes.toByteArray();
        if (data.length > dst.capacity())
            return -1;
        whole(dst).put(data);
        return data.length;
    }

    /** The I420 frame at the start of src as opaque ARGB pixels (BT.601, limited range), row by row. */
    private static void toArgb(ByteBuffer src, int w, int h, int[] argb) {
        final int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                final int c = ((src.get(y * w + x) & 0xff) - 16) * 298;
                final int ci = (y / 2) * (w / 2) + x / 2;
                final int d = (src.get(uOff + ci) & 0xff) - 128, e = (src.get(vOff + ci) & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | (clip((c + 409 * e + 128) >> 8) & 0xff) << 16
                        | (clip((c - 100 * d - 208 * e + 128) >> 8) & 0xff) << 8 | clip((c + 516 * d + 128) >> 8) & 0xff;
            }
    }

    /** A view of all of b from its start, as native code sees a direct buffer. */
    static ByteBuffer whole(ByteBuffer b) {
        final ByteBuffer d = b.duplicate();
        d.clear();
        return d;
    }

    private static byte clip(int v) {
        return (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
    }
}
