// Stand-in for libcommon's AbstractRendererHolder (com.serenegiant.glutils), which draws the
// frames of its input surface into every registered output surface with OpenGL. This one does it
// with the plain Android API: the input surface is an RGBA ImageReader's, and each frame's pixels
// are drawn into the outputs through Surface.lockCanvas, on the holder's own thread. Where the
// platform gives an image no planes, nothing is drawn.
package com.serenegiant.glutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.view.Surface;

import java.nio.ByteBuffer;

public abstract class AbstractRendererHolder {

    private final RenderHolderCallback callback;
    private final HandlerThread thread = new HandlerThread("RendererHolder");
    private final Handler handler;
    private final SparseArray<Surface> outputs = new SparseArray<>();
    private volatile ImageReader input;
    private Bitmap frame;
    private int[] pixels;

    protected AbstractRendererHolder(int width, int height, RenderHolderCallback callback) {
        this.callback = callback;
        thread.start();
        handler = new Handler(thread.getLooper());
        input = newInput(width, height);
        if (callback != null) {
            callback.onCreate(input.getSurface());
        }
    }

    private ImageReader newInput(int width, int height) {
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::passFrame, handler);
        return reader;
    }

    /** The input surface; resize replaces it. */
    public Surface getSurface() {
        return input.getSurface();
    }

    /** Registers an output under an id; isRecordable (frame pacing for recorders) is not kept. */
    public void addSurface(int id, Object surface, boolean isRecordable) {
        if (!(surface instanceof Surface)) {
            throw new IllegalArgumentException("not a Surface: " + surface);
        }
        synchronized (outputs) {
            outputs.put(id, (Surface) surface);
        }
    }

    public void removeSurface(int id) {
        synchronized (outputs) {
            outputs.remove(id);
        }
    }

    public void removeSurfaceAll() {
        synchronized (outputs) {
            outputs.clear();
        }
    }

    /** Makes a new input surface of the new size; the old one is closed on the holder's thread. */
    public void resize(int width, int height) {
        ImageReader old = input;
        input = newInput(width, height);
        handler.post(old::close);
    }

    public void release() {
        removeSurfaceAll();
        ImageReader last = input;
        handler.post(() -> {
            last.close();
            thread.quitSafely();
        });
        if (callback != null) {
            callback.onDestroy();
        }
    }

    private void passFrame(ImageReader reader) {
        Image image;
        try {
            image = reader.acquireLatestImage();
        } catch (IllegalStateException closed) {
            return;
        }
        if (image == null) {
            return;
        }
        try {
            Image.Plane[] planes;
            try {
                planes = image.getPlanes();
            } catch (RuntimeException noPixels) {
                // A host that keeps no pixels makes images without planes.
                planes = null;
            }
            if (planes == null || planes.length == 0) {
                return;
            }
            Image.Plane plane = planes[0];
            int width = image.getWidth(), height = image.getHeight();
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pixels = new int[width * height];
            }
            // The plane's pixels are R, G, B, A bytes.
            ByteBuffer bytes = plane.getBuffer();
            for (int y = 0; y < height; y++) {
                for (int x = 0, i = y * plane.getRowStride(); x < width; x++, i += plane.getPixelStride()) {
                    pixels[y * width + x] = bytes.get(i + 3) << 24 | (bytes.get(i) & 0xff) << 16 | (bytes.get(i + 1) & 0xff) << 8 | bytes.get(i + 2) & 0xff;
                }
            }
            frame.setPixels(pixels, 0, width, 0, 0, width, height);
            Rect source = new Rect(0, 0, width, height);
            synchronized (outputs) {
                for (int i = 0; i < outputs.size(); i++) {
                    Surface output = outputs.valueAt(i);
                    try {
                        Canvas canvas = output.lockCanvas(null);
                        canvas.drawBitmap(frame, source, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                        output.unlockCanvasAndPost(canvas);
                    } catch (RuntimeException unusable) {
                        // Released, or held by another producer: this output gets no frame.
                    }
                }
            }
            if (callback != null) {
                callback.onFrameAvailable();
            }
        } finally {
            image.close();
        }
    }
}
