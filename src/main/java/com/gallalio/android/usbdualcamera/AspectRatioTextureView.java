/*
 * A TextureView that, once given a positive width-to-height ratio, measures its content to the
 * largest box of that ratio fitting the offered size minus padding. It then adds the padding back,
 * multiplies both sides by a scale factor and forces those exact sizes. The setters request a new
 * layout only when the value actually changes.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * -1 means no ratio is set, so onMeasure defers wholly to TextureView; a ratio of 0 passes the
     * setter but also skips the custom sizing.
     */
    protected double aspectRatio = -1;
    public void setAspectRatio(double aspectRatio) {
        if(aspectRatio < 0) throw new IllegalArgumentException();
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    private double scale = 1.0f;
    public final void setScale(double scale) {
        if(scale < 0) throw new IllegalArgumentException();
        if (this.scale != scale) {
            this.scale = scale;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(aspectRatio > 0) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int paddingX = getPaddingLeft() + getPaddingRight();
            int paddingY = getPaddingTop() + getPaddingBottom();

            width -= paddingX;
            height -= paddingY;

            // Compares the target ratio with the available one: for 16:9 (about 1.778) in
            // 1000x1000 (ratio 1.0), 1.778/1.0 - 1 > 0, so width stays 1000 and height becomes
            // 1000/1.778 = 562; a wider space shrinks width instead.
            if (aspectRatio / ((double) width / (double) height) - 1.0f > 0) {
                // scale height to fit
                height = (int) ((double) width / (aspectRatio));
            } else {
                // scale width to fit
                width = (int) ((double) height * (aspectRatio));
            }

            // Padding is removed before fitting so that only the content area keeps the ratio.
            width += paddingX;
            height += paddingY;

            // Scale applies after padding is restored, so padding grows with it; results are
            // truncated to int.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * scale), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * scale), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
