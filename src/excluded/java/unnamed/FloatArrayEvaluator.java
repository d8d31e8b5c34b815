/*
 * Animates an eight-element float array. Each output element comes from `y3.a` applied to the
 * matching start and end elements and the fraction, and a new array is returned every call.
 * Elements past index 7 are ignored, and shorter arrays throw `ArrayIndexOutOfBoundsException`.
 */
package unnamed;

import android.animation.TypeEvaluator;

public final class FloatArrayEvaluator implements TypeEvaluator {
    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        final float[] start = (float[]) startValue, end = (float[]) endValue;
        return new float[]{
                y3.a(start[0], end[0], fraction),
                y3.a(start[1], end[1], fraction),
                y3.a(start[2], end[2], fraction),
                y3.a(start[3], end[3], fraction),
                y3.a(start[4], end[4], fraction),
                y3.a(start[5], end[5], fraction),
                y3.a(start[6], end[6], fraction),
                y3.a(start[7], end[7], fraction)
        };
    }
}
