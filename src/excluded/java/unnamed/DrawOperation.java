/*
 * Base for drawing steps: each instance owns its own Matrix, IDENTITY_MATRIX is one Matrix shared
 * by all, and subclasses draw onto a Canvas given a transform and context.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

public abstract class DrawOperation {
    public static final Matrix IDENTITY_MATRIX;
    public final Matrix matrix;

    static {
        Matrix matrix = new Matrix();
        IDENTITY_MATRIX = matrix;
    }

    public DrawOperation() {
        Matrix matrix = new Matrix();
        this.matrix = matrix;
    }

    public abstract void draw(Matrix transform, DrawContext drawContext, int i, Canvas canvas);
}
