/*
 * Progress indicator drawable that draws through a drawing delegate, taking the indicator segments
 * from a controller object that it registers with. draw first checks bounds, visibility and clip.
 * With animations off and a fallback drawable present, it draws only that fallback. Otherwise it
 * has the delegate draw the indicator frame, then the track, then each segment with the track
 * pieces between them. setVisible uses the same fallback test, then stops or starts the
 * controller.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.LinearProgressIndicatorSpec;

import java.util.ArrayList;

public final class ProgressIndicatorDrawable extends BaseProgressDrawable {
    public TintableDrawable fallbackDrawable;
    public final DrawingDelegate drawingDelegate;
    public final BaseNetworkReceiver indicatorController;

    public ProgressIndicatorDrawable(Context context, IndicatorSpec indicatorSpec, DrawingDelegate drawingDelegate, BaseNetworkReceiver baseNetworkReceiver) {
        super(context, indicatorSpec);
        this.drawingDelegate = drawingDelegate;
        this.indicatorController = baseNetworkReceiver;
        // The controller keeps a reference back to this drawable, set here before any draw or
        // visibility change can reach it.
        baseNetworkReceiver.drawable = this;
    }

    @Override
    public final void draw(Canvas canvas) {
        boolean z;
        // Nothing is drawn for empty bounds, while invisible, or when the canvas clip is empty;
        // getClipBounds also fills clipBounds as it checks.
        if (getBounds().isEmpty() || !isVisible() || !canvas.getClipBounds(this.clipBounds)) {
            return;
        }
        ChipHelper chipHelper = this.chipHelper;
        IndicatorSpec indicatorSpec = this.spec;
        // With animations disabled, the static fallback drawable is drawn instead.
        if (chipHelper != null) {
            if (ChipHelper.getAnimatorDurationScale(context.getContentResolver()) == 0.0f) {
                TintableDrawable tintableDrawable = this.fallbackDrawable;
                if (tintableDrawable != null) {
                    tintableDrawable.setBounds(getBounds());
                    // The fallback is tinted with the first indicator color.
                    this.fallbackDrawable.setTint(indicatorSpec.colors[0]);
                    this.fallbackDrawable.draw(canvas);
                    return;
                }
            }
        }
        canvas.save();
        Rect bounds = getBounds();
        float currentLevel = getCurrentLevel();
        ValueAnimator valueAnimator = this.showAnimator;
        // Whether the show and hide animators are running is passed to drawIndicator together with
        // the current level.
        z = valueAnimator != null && valueAnimator.isRunning();
        ValueAnimator valueAnimator2 = this.hideAnimator;
        boolean z3 = valueAnimator2 != null && valueAnimator2.isRunning();
        DrawingDelegate drawingDelegate = this.drawingDelegate;
        IndicatorSpec indicatorSpec2 = drawingDelegate.spec;
        indicatorSpec2.prepareSpec();
        drawingDelegate.drawIndicator(canvas, bounds, currentLevel, z, z3);
        int i = indicatorSpec.trackType;
        int i2 = this.trackGap;
        // z now decides whether a track is drawn at all: always for linear specs, and for circular
        // specs only when their s flag is set.
        if (indicatorSpec instanceof LinearProgressIndicatorSpec) {
            z = true;
        } else {
            z = (indicatorSpec instanceof CircularProgressIndicatorSpec) && ((CircularProgressIndicatorSpec) indicatorSpec).s;
        }
        // z4: with track type 0 and a spec not drawn full, a single track from 0 to 1 is painted
        // first, so the segments drawn later lie on top of it.
        boolean z4 = z && i == 0 && !indicatorSpec.shouldDrawFull(false);
        BaseNetworkReceiver baseNetworkReceiver = this.indicatorController;
        Paint paint = this.paint;
        if (z4) {
            this.drawingDelegate.drawSegment(canvas, paint, 0.0f, 1.0f, indicatorSpec.indicatorColor, i2, 0);
        } else if (z) {
            // Otherwise the track fills the space outside the segments. This branch reads segment
            // 0 directly, so the segment list must not be empty here.
            IndicatorSegment indicatorSegment = (IndicatorSegment) ((ArrayList) baseNetworkReceiver.segments).get(0);
            IndicatorSegment indicatorSegment2 = (IndicatorSegment) ListUtils.getItem(1, (ArrayList) baseNetworkReceiver.segments);
            DrawingDelegate drawingDelegate2 = this.drawingDelegate;
            if (drawingDelegate2 instanceof LinearDrawingDelegate) {
                drawingDelegate2.drawSegment(canvas, paint, 0.0f, indicatorSegment.endFraction, indicatorSpec.indicatorColor, i2, i);
                this.drawingDelegate.drawSegment(canvas, paint, indicatorSegment2.startFraction, 1.0f, indicatorSpec.indicatorColor, i2, i);
            } else {
                canvas.save();
                canvas.rotate(indicatorSegment2.rotation);
                // For circular indicators the canvas is rotated by the second segment's rotation,
                // and the track sweeps from that segment's start past 1.0 to the first segment's
                // end plus one. For example, start 0.8 and end 0.2 give a sweep from 0.8 to 1.2.
                this.drawingDelegate.drawSegment(canvas, paint, indicatorSegment2.startFraction, indicatorSegment.endFraction + 1.0f, indicatorSpec.indicatorColor, i2, i);
                canvas.restore();
            }
        }
        int i3 = 0;
        while (i3 < ((ArrayList) baseNetworkReceiver.segments).size()) {
            IndicatorSegment indicatorSegment3 = (IndicatorSegment) ((ArrayList) baseNetworkReceiver.segments).get(i3);
            // Each segment takes the drawable's current alpha just before it is drawn, so the
            // indicator fades as a whole.
            indicatorSegment3.alpha = getCurrentAlpha();
            this.drawingDelegate.drawSegmentItem(canvas, paint, indicatorSegment3, this.trackGap);
            // From the second segment on, when a track is drawn and it is not the single full
            // track, a track piece runs from the previous segment's start fraction to this
            // segment's end fraction.
            if (i3 > 0 && !z4 && z) {
                this.drawingDelegate.drawSegment(canvas, paint, ((IndicatorSegment) ((ArrayList) baseNetworkReceiver.segments).get(i3 - 1)).startFraction, indicatorSegment3.endFraction, indicatorSpec.indicatorColor, i2, i);
            }
            i3++;
        }
        // Matches the save made before drawIndicator, undoing any canvas changes from the whole
        // pass.
        canvas.restore();
    }

    @Override
    public final int getIntrinsicHeight() {
        return drawingDelegate.getPreferredHeight();
    }

    @Override
    public final int getIntrinsicWidth() {
        return drawingDelegate.getPreferredWidth();
    }

    @Override
    public final boolean setVisible(boolean z, boolean z2, boolean z3) {
        boolean visible = super.setVisible(z, z2, z3);
        if (this.chipHelper != null) {
            // With animations off and a fallback present, the fallback's own setVisible result is
            // returned and the controller is not touched.
            if (ChipHelper.getAnimatorDurationScale(context.getContentResolver()) == 0.0f) {
                TintableDrawable tintableDrawable = this.fallbackDrawable;
                if (tintableDrawable != null) {
                    return tintableDrawable.setVisible(z, z2);
                }
            }
        }
        boolean isRunning2 = isRunning();
        BaseNetworkReceiver baseNetworkReceiver2 = this.indicatorController;
        // A drawable that is not running stops its controller. The controller is started only when
        // the drawable becomes visible and the third argument is true. The base class result is
        // returned either way.
        if (!isRunning2) {
            baseNetworkReceiver2.stopIndicator();
        }
        if (z && z3) {
            baseNetworkReceiver2.startIndicator();
        }
        return visible;
    }
}
