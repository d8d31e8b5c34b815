/*
 * Adds pinch zoom, drag panning and mirroring to the aspect-ratio view. A caller must forward
 * touches to handleTouch, which feeds the ScaleGestureDetector; its ScaleListener scales
 * transformMatrix around the pinch focus and tracks the total zoom. handleTouch then moves the
 * whole view by translation, clamped to its parent. Flips use the view's own scaleX/scaleY, and
 * flips, ratio changes, reset and configuration changes return zoom, offsets and matrix to
 * identity.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomableTextureView extends AspectRatioTextureView {
    private final Context context;

    public ZoomableTextureView(final Context context) {
        super(context);
        this.context = context;
        setupGestureDetector();
    }

    public ZoomableTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupGestureDetector();
    }

    public ZoomableTextureView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupGestureDetector();
    }

    /**
     * zoom is the product of the pinch factors applied; minScale is the level at which a pinch
     * crossing it snaps zoom back to 1.
     */
    float minScale = 1f;
    float maxScale = 7.0f;
    float zoom = 1.0f;
    /**
     * Pixel offsets fed to translationX/Y, kept clamped by handleTouch.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean flippedX = false;
    private boolean flippedY = false;

    Matrix transformMatrix = new Matrix();

    private void resetTransform() {

        zoom = 1.0f;
        offsetX = 0;
        offsetY = 0;

        transformMatrix.setTranslate(0, 0);
        // setScale replaces the whole matrix, so together with the line above the matrix ends as
        // identity.
        transformMatrix.setScale(1.0f, 1.0f);
        setScale(1.0f);
        setTransform(transformMatrix);
        invalidate();

        // A zero duration applies the cleared translation at once.
        animate().translationX(offsetX).translationY(offsetY).setDuration(0).start();
    }

    private ScaleGestureDetector gestureDetector;

    private void setupGestureDetector() {
        gestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public final void flipHorizontal() {
        flippedX = !flippedX;
        // Mirroring lives in the view scale, separate from transformMatrix, and the reset that
        // follows clears any zoom and pan.
        setScaleX(flippedX ? -1.0f : 1.0f);
        this.resetTransform();
    }

    @Override
    public final void setAspectRatio(double aspectRatio) {
        // An unchanged ratio returns early, keeping the current zoom and flips.
        if (this.aspectRatio == aspectRatio) {
            return;
        }
        super.setAspectRatio(aspectRatio);
        flippedX = false;
        flippedY = false;
        setScaleX(1.0f);
        setScaleY(1.0f);
        resetTransform();
    }

    public final void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            float scaleFactor = scaleGestureDetector.getScaleFactor();
            float factor = scaleFactor;

            // A pinch that would cross minScale is replaced by 1/zoom so zoom lands on exactly 1:
            // zoom 1.5, minScale 1, factor 0.6 gives 0.9 ≤ 1, so factor becomes 0.667.
            if (zoom > 1.0f && scaleFactor * zoom <= minScale) {

                factor = 1.0f / zoom;

            } else if (zoom < 1.0f && scaleFactor * zoom >= minScale) {

                factor = 1.0f / zoom;
            }

            // Steps past maxScale are dropped, not clamped: zoom 6.5 with factor 1.1 gives 7.15 >
            // 7, so nothing scales.
            if (zoom * factor <= maxScale) {
                transformMatrix.postScale(factor, factor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
                zoom *= factor;
            }

            float maxScaleTanslate;
            if (zoom > 1.0f) {
                // Shifts by up to 120 px per unit of zoom above 1, weighted by the focus offset
                // from center (-1..1): at zoom 2 a focus at the left edge shifts +120 px and one
                // at the center shifts 0. This runs on every scale event while zoomed in.
                maxScaleTanslate = 120f * (zoom - 1.0f);
                transformMatrix.postTranslate(maxScaleTanslate * (-(scaleGestureDetector.getFocusX() / (getWidth() / 2.0f) - 1.0f)),
                        maxScaleTanslate * -(scaleGestureDetector.getFocusY() / (getHeight() / 2.0f) - 1.0f));
            }

            setTransform(transformMatrix);
            invalidate();

            return true;
        }
    }

    private PointF lastPoint = new PointF();
    private PointF downPoint = new PointF();
    private PointF anchorPoint = new PointF();

    public final void handleTouch(final MotionEvent motionEvent) {
        // The detector runs first so that onScale updates zoom before the pan logic reads it.
        gestureDetector.onTouchEvent(motionEvent);

        PointF touchPoint = new PointF(motionEvent.getX(), motionEvent.getY());

        switch (motionEvent.getActionMasked()) {

            case MotionEvent.ACTION_POINTER_DOWN: //pinch
            case MotionEvent.ACTION_DOWN: // single finger

                // lastPoint is view-local for drag deltas; downPoint is in raw screen coordinates
                // so the zoomed-out branch can test it against the parent's screen rectangle.
                lastPoint.set(motionEvent.getX(), motionEvent.getY());
                anchorPoint.set(lastPoint);
                downPoint.set(motionEvent.getRawX(), motionEvent.getRawY());

                break;

            case MotionEvent.ACTION_POINTER_UP: //pinch
                // Panning continues from the pointer that stays down: if index 0 lifts, index 1 is
                // kept, otherwise index 0.
                final int keep = motionEvent.getActionIndex() == 0 ? 1 : 0;
                lastPoint.set(motionEvent.getX(keep), motionEvent.getY(keep));
                break;
            case MotionEvent.ACTION_UP: //single finger
            case MotionEvent.ACTION_MOVE:

                if (zoom > 1.0f) {
                    float posX = touchPoint.x - lastPoint.x;
                    float posY = touchPoint.y - lastPoint.y;

                    offsetX += posX; //on screen position
                    offsetY += posY;

                    View parent = (View) getParent();
                    int parentWidth = parent.getWidth();
                    int parentHeight = parent.getHeight();
                    // A parent of zero size returns before the transform is reapplied.
                    if (parentWidth * parentHeight <= 0) return;
                    int viewW = 0, viewH = 0;
                    // Same fit as onMeasure, without padding or scale: a 1000x1000 parent with
                    // ratio 2 gives 1000x500, and zoom 3 gives 3000x1500.
                    if (aspectRatio / ((double) parentWidth / (double) parentHeight) - 1.0f > 0) {
                        viewW = parentWidth;
                        viewH = (int) ((double) parentWidth / (aspectRatio));
                    } else {
                        viewW = (int) ((double) parentHeight * (aspectRatio));
                        viewH = parentHeight;
                    }
                    viewW *= zoom;
                    viewH *= zoom;

                    // don't allow offset to leave visible black area

                    if (viewW <= parentWidth) {
                        offsetX = 0;
                    } else {
                        // With those numbers limitX = (3000-1000)/2 = 1000 and limitY = 250, so an
                        // edge of the content never moves inside the parent.
                        int limitX = (viewW - parentWidth) / 2;
                        if (offsetX > limitX) offsetX  = limitX;
                        else if (offsetX < -limitX) offsetX  = -limitX;
                    }
                    if (viewH <= parentHeight) {
                        offsetY = 0;
                    } else {
                        int limitY = (viewH - parentHeight) / 2;
                        if (offsetY> limitY) offsetY = limitY;
                        else if (offsetY < -limitY) offsetY = -limitY;
                    }
                    animate().translationX(offsetX).translationY(offsetY).setDuration(0).start(); //move view

                    lastPoint.set(touchPoint.x, touchPoint.y); //remember current position for next update

                } else if (zoom < 1.0f) {

                    // Zoomed out, only horizontal moves apply and offsetY stays 0.
                    float posX = touchPoint.x - lastPoint.x;
                    View parent = (View) getParent();

                    Rect r = new Rect();
                    int x = (int) downPoint.x;
                    int y = (int) downPoint.y;
                    int[] location = new int[2];
                    parent.getDrawingRect(r);
                    parent.getLocationOnScreen(location);
                    // Shifts the parent's local drawing rect to screen coordinates so that it can
                    // be compared with the raw down point.
                    r.offset(location[0], location[1]);

                    // a touch that started outside the parent moves the other way
                    if (!r.contains(x, y)) {
                        posX *= -1.0f;
                    }

                    offsetX += posX;
                    offsetY = 0;

                    int parentWidth = parent.getWidth();
                    if (parent.getHeight() * parentWidth <= 0) return;
                    // Uses the parent width times zoom without the ratio fit: parent 1000, zoom
                    // 0.5 gives viewW 500 and limitX 250.
                    int viewW = (int) (parentWidth * zoom);

                    if (viewW >= parentWidth) {
                        offsetX = 0;
                    } else {
                        int limitX = (parentWidth - viewW) / 2;
                        if (offsetX > limitX) offsetX = limitX;
                        else if (offsetX < -limitX) offsetX = -limitX;
                    }
                    animate().translationX(offsetX).translationY(offsetY).setDuration(0).start();

                    lastPoint.set(touchPoint.x, touchPoint.y); //remember current position for next update
                } else {
                    // At zoom exactly 1 the view snaps back to center.
                    offsetX = 0; //on screen position
                    offsetY = 0;
                    animate().translationX(offsetX).translationY(offsetY).setDuration(0).start();
                }
                break;
        }

        // The matrix is reapplied after every touch event, not only after pinches.
        setTransform(transformMatrix);
        invalidate();
    }

    public final void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public final boolean isFlippedX() {
        return flippedX;
    }
    public final boolean isFlippedY() {
        return flippedY;
    }

    public final void flipVertical() {
        flippedY = !flippedY;
        setScaleY(flippedY ? -1.0f : 1.0f);
        resetTransform();
    }

    public final void reset() {
        flippedX = false;
        flippedY = false;
        setScaleX(1.0f);
        setScaleY(1.0f);
        resetTransform();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change clears zoom and pan, because the offsets were clamped against the
        // old parent size.
        resetTransform();
    }
}
