/*
 * Caps a LinearLayout's measured area at 800 dp wide and 800 × 0.618 dp tall, or at the offered
 * size when that is smaller, and passes both as AT_MOST limits. Density is read once at
 * construction. A configuration change triggers a relayout so the cap is reapplied.
 */
package com.gallalio.android.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.gallalio.android.usbdualcamera.MainActivity;

public class LinearMaxLayout extends LinearLayout
{
    public final float density;
    public LinearMaxLayout(MainActivity context)
    {
        super(context);
        // Only the activity's resources are used, to read the display density.
        Activity activity = context;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        density = dm.density;
    }
    public LinearMaxLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        DisplayMetrics dm =context.getResources().getDisplayMetrics();
        density = dm.density;
    }
    public LinearMaxLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
    }
    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        this.requestLayout();
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // Example at density 2 with 1080×2000 offered: vw = min(1600, 1080) = 1080 and vh =
        // min(988, 2000) = 988.
        final int vw = Math.min((int)(800 * density), w);
        final int vh = Math.min((int)(800 * density * 0.618f), h);
        // AT_MOST lets children measure smaller than the cap.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(vw, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(vh, MeasureSpec.AT_MOST));
    }
}
