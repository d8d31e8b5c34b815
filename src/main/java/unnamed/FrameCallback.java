package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.gallalio.android.USBVideo.UVCCamera;

import java.nio.ByteBuffer;

/**
 * The on-screen-display text of one output (USBCameraService keeps one for the dual picture and
 * one per camera). drawOverlay renders the text into bitmap through canvas, keeps the scroll
 * position of long custom text in scrollOffset, and converts the bitmap into yuvBuffer (I420) and
 * alphaBuffer (one byte a pixel) of bitmapWidth x bitmapHeight. While an OSD option is on,
 * writeFrame then calls onFrame, which blends that text into each frame at the OSD position.
 */
public final class FrameCallback {
    public Bitmap bitmap;
    public Canvas canvas;
    public int scrollOffset;
    public ByteBuffer yuvBuffer;
    public ByteBuffer alphaBuffer;
    public int bitmapWidth;
    public int bitmapHeight;

    /**
     * Where a block of size pixels starts on one axis of a frame side of frame pixels, for the
     * overlay positions the app uses: 0-3 the corners (top left, top right, bottom left, bottom
     * right), 4-7 the edge centres (top, left, right, bottom), 8 the centre. pad is the margin from
     * the edge the block sits against. The result is even (I420 chroma) and inside the frame.
     */
    public static int place(boolean horizontal, int position, int frame, int size, int pad) {
        int start;
        boolean low, high;
        if (horizontal) {
            low = position == 0 || position == 2 || position == 5;
            high = position == 1 || position == 3 || position == 6;
        } else {
            low = position == 0 || position == 1 || position == 4;
            high = position == 2 || position == 3 || position == 7;
        }
        if (low) {
            start = pad;
        } else if (high) {
            start = frame - size - pad;
        } else {
            start = (frame - size) / 2;
        }
        start = Math.max(0, Math.min(start, frame - size));
        return start & ~1;
    }

    /**
     * Blends the text into an I420 frame of width x height. position is the OSD position and
     * padding the OSD margin in half-percent steps of each side. Nothing happens before
     * drawOverlay has produced buffers.
     */
    public final synchronized void onFrame(int width, int height, int position, int padding, ByteBuffer frame) {
        final ByteBuffer yuv = yuvBuffer;
        final ByteBuffer alpha = alphaBuffer;
        final int w = Math.min(bitmapWidth, width) & ~1;
        final int h = Math.min(bitmapHeight, height) & ~1;
        if (yuv == null || alpha == null || w <= 0 || h <= 0) {
            return;
        }
        final int x = place(true, position, width, w, padding * width / 200);
        final int y = place(false, position, height, h, padding * height / 200);
        UVCCamera.nativeI420Blend(frame, width, height, yuv, alpha, bitmapWidth, bitmapHeight, x, y);
    }

    /**
     * Drops the rendered text when its camera closes; the next drawOverlay starts over.
     */
    public final synchronized void reset() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        canvas = null;
        yuvBuffer = null;
        alphaBuffer = null;
        bitmapWidth = 0;
        bitmapHeight = 0;
        scrollOffset = 0;
    }
}
