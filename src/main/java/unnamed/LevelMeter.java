package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Image;
import android.preference.PreferenceManager;

import com.gallalio.android.USBVideo.UVCCamera;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The settings of an overlay drawn over the camera picture (the phone's camera or the screen
 * capture), as InternalCameraOptionsView edits them: position (0-3 corners, 4-7 edge centres, 8
 * centre), quality and rotation (0-3, quarter turns) as spinner positions, the size and padding in
 * percent of the frame, the opacity in percent, and whether the overlay keeps running in the
 * background.
 */
public final class LevelMeter implements Runnable {
    public int position;
    public int overlayQuality;
    public int rotation;
    public int pipWidthPercent = 50;
    public int pipPaddingPercent = 10;
    public int uiOpacityPercent = 100;
    public boolean keepOnBackground;

    /*
     * The overlay itself: the service keeps one for the phone's camera ("camera") and one for the
     * screen capture ("screen"). The Camera2 image reader copies each camera image into source,
     * turned by rotation (copyRotated); the screen reader converts each RGBA image (update). The
     * UVC frame path then draws source into every frame (process) at the set position, size,
     * padding and opacity, as MainActivity lays the preview view out over the picture. The
     * settings are kept in the preferences under the overlay's name (attach loads, detach saves).
     */
    public final String name;
    public final ReentrantLock lock = new ReentrantLock();
    public boolean running;
    public WeakReference<Context> contextRef;
    public ByteBuffer source;
    public int sourceWidth;
    public int sourceHeight;
    public ByteBuffer scaled;
    public ByteBuffer alpha;
    public int alphaValue = -1;

    public LevelMeter(String name) {
        this.name = name;
    }

    public final void attach(Context context) {
        contextRef = new WeakReference<>(context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            final JSONObject json = new JSONObject(prefs.getString(name + "_overlay_settings", "{}"));
            position = json.optInt("position", position);
            overlayQuality = json.optInt("quality", overlayQuality);
            rotation = json.optInt("rotation", rotation);
            pipWidthPercent = json.optInt("size", pipWidthPercent);
            pipPaddingPercent = json.optInt("padding", pipPaddingPercent);
            uiOpacityPercent = json.optInt("opacity", uiOpacityPercent);
            keepOnBackground = json.optBoolean("background", keepOnBackground);
        } catch (Exception ignored) {
        }
    }

    public final void detach(Context context) {
        try {
            final JSONObject json = new JSONObject();
            json.put("position", position);
            json.put("quality", overlayQuality);
            json.put("rotation", rotation);
            json.put("size", pipWidthPercent);
            json.put("padding", pipPaddingPercent);
            json.put("opacity", uiOpacityPercent);
            json.put("background", keepOnBackground);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(name + "_overlay_settings", json.toString()).apply();
        } catch (Exception ignored) {
        }
        reset();
        contextRef = null;
    }

    /**
     * Called by openOverlayCamera when no preview view is shown: an overlay kept in the
     * background is marked running and the camera is opened from a thread of its own (the open
     * waits for the Camera2 thread); otherwise nothing happens.
     */
    public final void start() {
        if (!keepOnBackground || contextRef == null) return;
        running = true;
        new Thread(this, "overlay_" + name).start();
    }

    @Override
    public final void run() {
        final Context context = contextRef == null ? null : contextRef.get();
        if (context instanceof CameraServiceBase) {
            ((CameraServiceBase) context).openOverlayCamera();
        }
    }

    /**
     * The overlay's camera or screen capture has closed: no picture is drawn until a new one
     * arrives.
     */
    public final void reset() {
        lock.lock();
        try {
            running = false;
            sourceWidth = 0;
            sourceHeight = 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Makes source an I420 buffer for a width x height image, sides swapped when swap is set (a
     * quarter turn), and returns it. Callers hold lock.
     */
    public final ByteBuffer obtainTarget(int width, int height, boolean swap) {
        width &= ~1;
        height &= ~1;
        final int size = width * height * 3 / 2;
        if (source == null || source.capacity() < size) {
            source = ByteBuffer.allocateDirect(size);
        }
        sourceWidth = swap ? height : width;
        sourceHeight = swap ? width : height;
        return source;
    }

    /**
     * Copies a YUV_420_888 image into target as I420, turned clockwise by rotation quarter turns.
     */
    public static void copyRotated(Image image, ByteBuffer target, int rotation) {
        final int width = image.getWidth() & ~1;
        final int height = image.getHeight() & ~1;
        final Image.Plane[] planes = image.getPlanes();
        int offset = 0;
        for (int p = 0; p < 3; p++) {
            final int pw = p == 0 ? width : width / 2;
            final int ph = p == 0 ? height : height / 2;
            final ByteBuffer src = planes[p].getBuffer();
            final int rowStride = planes[p].getRowStride();
            final int pixelStride = planes[p].getPixelStride();
            final int dw = (rotation & 1) == 1 ? ph : pw;
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    int dx, dy;
                    switch (rotation) {
                        case 1: dx = ph - 1 - y; dy = x; break;
                        case 2: dx = pw - 1 - x; dy = ph - 1 - y; break;
                        case 3: dx = y; dy = pw - 1 - x; break;
                        default: dx = x; dy = y; break;
                    }
                    target.put(offset + dy * dw + dx, src.get(y * rowStride + x * pixelStride));
                }
            }
            offset += pw * ph;
        }
    }

    /**
     * Converts an RGBA_8888 image (the screen capture) into source as I420 (BT.601).
     */
    public final void update(Image image) {
        lock.lock();
        try {
            final int width = image.getWidth() & ~1;
            final int height = image.getHeight() & ~1;
            final ByteBuffer target = obtainTarget(width, height, false);
            final Image.Plane plane = image.getPlanes()[0];
            final ByteBuffer src = plane.getBuffer();
            final int rowStride = plane.getRowStride();
            final int pixelStride = plane.getPixelStride();
            final int uOffset = width * height;
            final int vOffset = uOffset + uOffset / 4;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    final int i = y * rowStride + x * pixelStride;
                    final int r = src.get(i) & 0xff, g = src.get(i + 1) & 0xff, b = src.get(i + 2) & 0xff;
                    target.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    if ((x & 1) == 0 && (y & 1) == 0) {
                        final int c = (y / 2) * (width / 2) + x / 2;
                        target.put(uOffset + c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                        target.put(vOffset + c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Draws the overlay picture into an I420 frame of width x height. The overlay is
     * pipWidthPercent of half the frame side that has the picture's orientation, keeps the
     * picture's aspect ratio, sits at position with a padding of pipPaddingPercent of a quarter
     * of that side, and is blended at uiOpacityPercent.
     */
    public final void process(ByteBuffer frame, int width, int height) {
        lock.lock();
        try {
            final int sw = sourceWidth, sh = sourceHeight;
            if (source == null || sw <= 0 || sh <= 0) return;
            final boolean sameOrientation = (width >= height) == (sw >= sh);
            final int side = sameOrientation ? width : height;
            int pw = (side / 2 * pipWidthPercent / 100) & ~1;
            int ph = (sh * pw / sw) & ~1;
            if (ph > height) {
                ph = height & ~1;
                pw = (sw * ph / sh) & ~1;
            }
            if (pw <= 0 || ph <= 0) return;
            final int pad = side / 4 * pipPaddingPercent / 100;
            final int x = FrameCallback.place(true, position, width, pw, pad);
            final int y = FrameCallback.place(false, position, height, ph, pad);
            if (uiOpacityPercent >= 100) {
                UVCCamera.nativePipI420FrameBuffer(frame, source, width, height, sw, sh, x, y, pw, ph);
                return;
            }
            final int size = pw * ph;
            final int value = Math.max(0, uiOpacityPercent) * 255 / 100;
            if (scaled == null || scaled.capacity() < size * 3 / 2) {
                scaled = ByteBuffer.allocateDirect(size * 3 / 2);
            }
            if (alpha == null || alpha.capacity() < size || alphaValue != value) {
                alpha = ByteBuffer.allocateDirect(size);
                for (int i = 0; i < size; i++) alpha.put(i, (byte) value);
                alphaValue = value;
            }
            UVCCamera.nativePipI420FrameBuffer(scaled, source, pw, ph, sw, sh, 0, 0, pw, ph);
            UVCCamera.nativeI420Blend(frame, width, height, scaled, alpha, pw, ph, x, y);
        } finally {
            lock.unlock();
        }
    }
}
