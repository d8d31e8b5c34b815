/*
 * Draws a two-channel level meter. The left level is a bar across the top half and the right level
 * a bar across the bottom half, each as long as its percentage of the content width. setLevels may
 * be called from any thread: on the main thread it invalidates directly, and elsewhere it posts to
 * the view's handler. onDraw paints into an offscreen bitmap that is reused while the content size
 * stays the same and rebuilt, with its gradient, when the size changes. The bitmap is recycled on
 * detach.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import unnamed.DispatchRunnable;

public final class VUMeterView extends View {
    public final Paint fillPaint = new Paint(), backgroundPaint = new Paint();
    /**
     * Percent of content width used at draw time.
     */
    public int leftLevel = 0, rightLevel = 0;
    public LinearGradient gradient;
    /**
     * Created when the view is constructed and bound to that thread's looper; setLevels posts here
     * from other threads.
     */
    public final Handler handler = new Handler();
    public long frameTime = 0;
    public Bitmap bitmap;
    public Canvas bitmapCanvas;
    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.argb(0xff, 0xff, 0xeb, 0xee));
        backgroundPaint.setColor(Color.argb(0x66, 0x00, 0x00, 0x00));
    }

    public VUMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillPaint.setColor(Color.argb(0xff, 0xff, 0xeb, 0xee));
        backgroundPaint.setColor(Color.argb(0x66, 0x00, 0x00, 0x00));
    }
    public final void setLevels(final int left, final int right) {
        // Negative levels are clamped to 0; no upper bound is applied here.
        final int left0 = Math.max(left, 0), right0 = Math.max(right, 0);
        // Identical levels skip the redraw request entirely.
        if(leftLevel == left0 && rightLevel == right0) {
            return;
        }
        leftLevel = left0;
        rightLevel = right0;
        // invalidate is called only on the main looper's thread, and every other caller goes
        // through the handler.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            handler.post(new DispatchRunnable(4, this));
        }
    }
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the bitmap makes onDraw allocate a fresh one if the view is drawn again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            bitmapCanvas = null;
        }
    }
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;
        // The gradient spans contentWidth, so it is rebuilt together with the bitmap.
        if (bitmap != null && (bitmap.getWidth() != contentWidth || bitmap.getHeight() != contentHeight)) {
            bitmap.recycle();
            bitmap = null;
            gradient = null;
        }
        if (bitmap == null) {
            // Cleared so that a new canvas is wrapped around the new bitmap further down.
            bitmapCanvas = null;
            bitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        }
        if (gradient == null) {
            // Colour stops at 0, 0.3, 0.5 and 0.7 of the content width; MIRROR reflects the
            // gradient beyond its end.
            gradient = new LinearGradient(0.f, 0.f, contentWidth, 0.f,
                    new int[] {Color.WHITE, Color.YELLOW, Color.RED, Color.rgb(0xce, 0x93, 0xd8)},
                    new float[] {0.f, 0.3f, 0.5f, 0.7f}, Shader.TileMode.MIRROR);
            fillPaint.setShader(gradient);
        }
        if (bitmapCanvas == null) {
            bitmapCanvas = new Canvas(bitmap);
        }
        final float width = contentWidth;
        final float height = contentHeight;
        // The fill is inset by 1/20 of the height. Example: height 40, width 200, left level 50
        // gives a background of 0..100 × 0..20 and a fill of 2..98 × 2..18.
        final float block = height / 20;
        final float centerY = height / 2;
        // The previous frame is cleared first, so a shrinking level leaves no stale bar behind.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if(leftLevel > 0) {
            bitmapCanvas.drawRect(0, 0, leftLevel * width/ 100, centerY,  backgroundPaint);
            bitmapCanvas.drawRect(block, block, leftLevel* width / 100 - block, centerY - block, fillPaint);
        }
        if(rightLevel > 0) {
            bitmapCanvas.drawRect(0, centerY, rightLevel * width / 100, height, backgroundPaint);
            bitmapCanvas.drawRect(block, centerY + block, rightLevel * width / 100 - block, height - block, fillPaint);
        }
        // The bitmap covers only the content area, so it is drawn at the padding offset.
        canvas.drawBitmap(bitmap, paddingLeft, paddingTop, null);
    }
}
