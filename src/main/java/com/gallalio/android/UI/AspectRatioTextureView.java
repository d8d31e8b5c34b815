/*
 * Forces the measured size of a TextureView to a requested width-to-height ratio, then multiplies
 * that size by a scale factor. A negative requestedAspectRatio, the default, passes the parent's
 * specs through unchanged. A ratio of 0 adopts the shape of the space offered, and a positive
 * ratio fits inside it or, with cropToFill, grows to cover it. The effective ratio is written to
 * aspectRatio on every measure, where subclasses read it.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import unnamed.DebugLog;

public class AspectRatioTextureView extends TextureView {
    /**
     * -1 disables the constraint, 0 means use the offered shape, and a positive value is width
     * divided by height.
     */
    public double requestedAspectRatio = -1;
    public double aspectRatio = -1;
    /**
     * Multiplies the final measured size; 1 leaves it unchanged.
     */
    public double scale = 1;
    public boolean cropToFill = false;

    public Surface surface;

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setScale(final double scale) {
        // Negative scales are rejected; 0 is accepted. A relayout is requested only when the value
        // actually changes.
        if(scale < 0) {
            DebugLog.invalidArgument();
            return;
        }
        if(this.scale != scale) {
            this.scale = scale;
            requestLayout();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        aspectRatio = requestedAspectRatio;

        int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (aspectRatio == 0)
        {
            // The offered spec sizes define the ratio, so the view keeps the shape it is given.
            aspectRatio = (double)widthSize / heightSize;
        }

        if (aspectRatio > 0)
        {
            final int horizontalPadding = getPaddingLeft() + getPaddingRight();
            final int verticalPadding = getPaddingTop() + getPaddingBottom();
            double widthRatio = (double)(widthSize  - horizontalPadding) / (heightSize - verticalPadding);
            // After subtracting 1, a positive value means the target is wider than the padded box.
            // Example: a 1000×1000 box with ratio 16/9 gives 1.778 / 1 − 1 = 0.778.
            widthRatio = aspectRatio / widthRatio;
            widthRatio -= 1.0;
            if(widthRatio > 0.0) {
                if(cropToFill) {
                    // Crop case, continuing the example: the fitted height is 562, the factor is
                    // 1000 / 562 ≈ 1.78, and the size becomes 1779×1000, overflowing the width.
                    final int fitHeight = (int)((widthSize  - horizontalPadding) / aspectRatio) + verticalPadding;
                    final double factor = (heightSize - verticalPadding) * 1.0f / fitHeight;
                    widthSize = (int)(widthSize * factor);
                    heightSize = (int)(fitHeight * factor);
                } else {
                    // Letterbox case: the width stays the same and the height shrinks to 1000 /
                    // 1.778 = 562.
                    heightSize = (int)((widthSize  - horizontalPadding) / aspectRatio) + verticalPadding;
                }
            }
            else {
                if(cropToFill) {
                    final int fitWidth = (int)((heightSize - verticalPadding) * aspectRatio) + horizontalPadding;
                    final double factor = (widthSize - horizontalPadding) * 1.0f / fitWidth;
                    heightSize = (int)(heightSize * factor);
                    widthSize  = (int)(fitWidth * factor);
                } else {
                    widthSize  = (int)((heightSize - verticalPadding) *  aspectRatio) + horizontalPadding;
                }
            }

            // The compound assignment truncates the double product back to int.
            widthSize *= scale;
            heightSize *= scale;
            // EXACTLY specs make the superclass use these sizes whatever mode the parent
            // requested.
            widthMeasureSpec  = MeasureSpec.makeMeasureSpec(widthSize,  MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
