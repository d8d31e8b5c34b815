/*
 * Animates between two Matrix values by interpolating each of their nine entries independently.
 * Every call reuses the instance's two arrays and its result Matrix.
 */
package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public final class MatrixEvaluator implements TypeEvaluator {
    public final float[] startValues = new float[9];
    public final float[] endValues = new float[9];
    /**
     * Every evaluate call returns this same Matrix object, so a caller that keeps it past the next
     * call sees it overwritten.
     */
    public final Matrix result = new Matrix();

    @Override
    public final Object evaluate(float f, Object start, Object end) {
        Matrix matrix = (Matrix) start;
        Matrix matrix2 = (Matrix) end;
        matrix.getValues(this.startValues);
        matrix2.getValues(this.endValues);
        for (int i = 0; i < 9; i++) {
            float[] ends = this.endValues;
            float endValue = ends[i];
            float[] starts = this.startValues;
            float startValue = starts[i];
            // Each index is read before it is overwritten, so endValues can hold the output
            // without a separate array.
            ends[i] = ListUtils.interpolate(endValue, startValue, f, startValue);
        }
        this.result.setValues(this.endValues);
        return this.result;
    }
}
