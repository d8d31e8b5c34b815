// Stand-in for the Google Mobile Ads SDK's AdSize: a banner's width and height in dp, with the
// anchored adaptive size worked out from the screen as the SDK documents it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The given width, and a height in a standard banner's 320:50 ratio that is never more than
     * 15 % of the screen's height in this orientation and never less than 50 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxHeight = (int) (metrics.heightPixels / metrics.density * 0.15f);
        int height = Math.max(50, Math.min(Math.round(width * 50f / 320f), maxHeight));
        return new AdSize(width, height);
    }
}
