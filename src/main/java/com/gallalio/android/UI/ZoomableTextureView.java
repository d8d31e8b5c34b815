/*
 * Adds pinch zoom and drag panning to the aspect-ratio view. handleTouch passes every event to a
 * ScaleGestureDetector and tracks finger positions, turning moves into pan calls. A zoomLevel
 * above 1 enlarges the layout through setScale, while a zoomLevel below 1 shrinks the content
 * through the texture matrix; both are applied in onSizeChanged. pan keeps a sub-pixel remainder
 * and clamps the view's translation so zoomed content cannot leave the parent, then applies it
 * immediately. setAspectRatio, onSizeChanged and resetZoom all re-run the clamping or clear it.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import unnamed.DebugLog;
import unnamed.ZoomScaleListener;

public final class ZoomableTextureView extends AspectRatioTextureView {
    public float minScale = 1.f;
    public float maxScale = 7.f;
    /**
     * Starts at minScale, which is 1, so no zoom is applied initially.
     */
    public float zoomLevel = minScale;
    public int translateX = 0;
    public int translateY = 0;
    public final Matrix matrix = new Matrix();
    /**
     * The fractional part of the drag not yet applied as whole pixels.
     */
    private float panRemX = 0.f;
    private float panRemY = 0.f;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
    }
    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
    }
    public final PointF lastTouch = new PointF();
    public final PointF downRawTouch = new PointF();
    public final PointF downTouch = new PointF();
    public final ScaleGestureDetector scaleDetector;

    public final void handleTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        final PointF currentTouch = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The raw screen position is kept so that pan can test whether the gesture began
                // inside the parent.
                downRawTouch.set(event.getRawX(), event.getRawY());
                // Re-anchoring on each new pointer stops the next move from jumping by the
                // distance between fingers.
                lastTouch.set(event.getX(), event.getY());
                downTouch.set(lastTouch);
                setTransform(matrix);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When pointer 0 lifts, tracking moves to pointer 1; otherwise it moves to pointer
                // 0.
                final int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(keep), event.getY(keep));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The delta uses the primary pointer (index 0), so with two fingers down, panning
                // follows the first finger.
                float dx = currentTouch.x - lastTouch.x;
                float dy = currentTouch.y - lastTouch.y;
                lastTouch.set(event.getX(), event.getY());
                pan(dx, dy);
                setTransform(matrix);
                invalidate();
                break;
            default:
                setTransform(matrix);
                invalidate();
                break;
        }
    }
    public final void pan(float dx, float dy) {
        if(zoomLevel > 1.f) {
            // Fractions accumulate until they reach a whole pixel. Example: three drags of 0.4
            // leave the translation unchanged twice, then add 1 with 0.2 remaining.
            panRemX += dx;
            panRemY += dy;
            translateX += (int) panRemX;
            translateY += (int) panRemY;
            panRemX -= (int) panRemX;
            panRemY -= (int) panRemY;

            final View v = (View)(getParent());
            final int cw = v.getWidth();
            final int ch = v.getHeight();

            // A zero-sized parent returns before the translation is applied, although the
            // remainders have already been consumed.
            if(cw * ch  <= 0) {
                return;
            }
            int actualWidth = cw, actualHeight = ch;
            double ratio = cw;
            ratio /= ch;
            ratio = aspectRatio / ratio;
            ratio -= 1.0;
            // The unzoomed content is fitted inside the parent. Example: a 1000×1000 parent with
            // aspectRatio 2 gives ratio 1, so the content is 1000×500.
            if(ratio > 0) {
                actualHeight = (int)(cw /aspectRatio);
            } else {
                actualWidth = (int)(ch * aspectRatio);
            }

            int wOffs = (int)(actualWidth  * zoomLevel), hOffs = (int)(actualHeight * zoomLevel);
            if (wOffs <= cw) {
                translateX = 0;
            } else {
                // Continuing the example at zoom 2: wOffs is 2000, so translateX is limited to
                // ±500. hOffs is 1000, no more than 1000, so translateY becomes 0.
                final int tx = Math.abs(wOffs - cw) / 2;
                if (translateX > tx)
                    translateX = tx;
                else if (translateX < -tx)
                    translateX = -tx;
            }
            if (hOffs <= ch) {
                translateY = 0;
            } else {
                final int ty = Math.abs(hOffs - ch) / 2;
                if (translateY > ty)
                    translateY = ty;
                else if (translateY < -ty)
                    translateY = -ty;
            }
        } else if (zoomLevel < 1.f) {
            final View v = (View)(getParent());
            Rect hitRect = new Rect();
            int[] location = new int[2];
            v.getDrawingRect(hitRect);
            v.getLocationOnScreen(location);
            hitRect.offset(location[0], location[1]);

            final int x = (int)downRawTouch.x;
            final int y = (int)downRawTouch.y;
            // Reverse the horizontal drag when the gesture started outside the parent
            if(!hitRect.contains(x, y)) {
                dx *= -1.f;
            }

            panRemX += dx;
            translateX += (int) panRemX;
            panRemX -= (int) panRemX;
            translateY = 0;
            final int cw = v.getWidth();
            final int ch = v.getHeight();
            if(cw * ch  <= 0) {
                return;
            }
            final int wOffs = (int)(cw * zoomLevel);
            if (wOffs >= cw) {
                translateX = 0;
            } else {
                // Example: parent width 1000 at zoom 0.5 gives wOffs 500, letting the shrunken
                // content slide ±250.
                final int tx = Math.abs(cw - wOffs) / 2;
                if (translateX > tx)
                    translateX = tx;
                else if (translateX < -tx)
                    translateX = -tx;
            }
        } else {
            // At exactly zoom 1 there is nothing to pan, so the view is recentred.
            translateX = 0;
            translateY = 0;
        }
        // A zero-duration animation applies the translation at once through the view's translation
        // properties.
        animate().translationX(translateX).translationY(translateY)
                .setDuration(0).start();
    }
    public final void resetZoom() {
        zoomLevel = 1.f;
        translateX = 0;
        translateY = 0;
        // setScale replaces the whole matrix, so after these two calls it is the identity.
        matrix.setTranslate(0, 0);
        matrix.setScale(1, 1);
        // Returns the layout scale to 1 so the measured size is no longer enlarged.
        setScale(1.0);
        setTransform(matrix);
        invalidate();
        animate().translationX(translateX).translationY(translateY)
                .setDuration(0).start();
    }
    public final void setAspectRatio(final double value, boolean cropToFill)
    {
        if(requestedAspectRatio == value && this.cropToFill == cropToFill) {
            return;
        }
        // Negative ratios are rejected; 0 is allowed and means use the offered shape.
        if(value < 0) {
            DebugLog.invalidArgument();
            return;
        }
        if(requestedAspectRatio != value || this.cropToFill != cropToFill) {
            requestedAspectRatio = value;
            this.cropToFill = cropToFill;
            requestLayout();
        }

        // aspectRatio changes only at the next measure, so this pan clamps against the current
        // value; onSizeChanged clamps again if the size changes.
        pan(0, 0);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int width = getWidth(), height = getHeight();
        if(width * height > 0) {
            // Zoom of 1 or more enlarges the layout and keeps the matrix at identity; below 1 the
            // layout stays at scale 1 and the matrix shrinks the content about the view centre.
            // Example: 1000×600 at zoom 0.5 draws the content at 500×300, centred on (500, 300).
            if (zoomLevel >= 1.f) {
                setScale(zoomLevel);
                matrix.setScale(1, 1, width / 2, height / 2);
            } else {
                setScale(1.0);
                matrix.setScale(zoomLevel, zoomLevel, width / 2, height / 2);
            }
        }
        // The translation is clamped again for the new size before the transform is reapplied.
        pan(0, 0);
        setTransform(matrix);
        invalidate();
    }
}
