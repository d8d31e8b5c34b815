/*
 * A LinearLayout that caps its measured size at 640 dp wide and 640 × 0.618 dp high, converting
 * with the display density read at construction. It passes the capped sizes to LinearLayout as
 * AT_MOST limits.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearMaxLayout extends LinearLayout {

    public LinearMaxLayout(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public LinearMaxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public LinearMaxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    private final float density;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        this.requestLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // At density 2.0 this gives 1280 px wide and (int)(1280 × 0.618) = 791 px high.
        int maxWidth = (int) (density * 640);
        int maxHeight = (int) (density * 640 * 0.618f);
        // An UNSPECIFIED spec carries no meaningful size, so the cap becomes the limit; otherwise
        // the smaller of cap and offered size wins.
        if (maxWidth < width || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = maxWidth;
        }
        if (maxHeight < height || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = maxHeight;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }
}
