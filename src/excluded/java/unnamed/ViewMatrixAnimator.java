/*
 * Pushes a 3x3 matrix value array onto a view's animation matrix, so callers can change only the
 * translation and reapply it.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.View;

public final class ViewMatrixAnimator {

  public float translateX;
  public float translateY;

  public final View view;
  public final Matrix matrix;
  public final float[] values;

  public ViewMatrixAnimator(View view, float[] initialMatrixValues) {
    matrix = new Matrix();
    this.view = view;
    // Cloned, so later writes into values leave the caller's array untouched.
    this.values = initialMatrixValues.clone();
    this.translateX = values[Matrix.MTRANS_X];
    this.translateY = values[Matrix.MTRANS_Y];

    applyMatrix();
  }

  public final void applyMatrix() {
    // Each apply overwrites the translation slots from translateX/Y, while all other entries keep
    // their initial values.
    values[Matrix.MTRANS_X] = translateX;
    values[Matrix.MTRANS_Y] = translateY;

    matrix.setValues(values);

    ViewCompatHelper.INSTANCE.setAnimationMatrix(view, matrix);
  }
}
