/*
 * Blends two Vec3 colors for animations, mixing x, y and z separately through Checks.lerp at the
 * given fraction.
 */
package unnamed;

import android.animation.TypeEvaluator;

public final class ColorEvaluator implements TypeEvaluator {
   public static final ColorEvaluator INSTANCE = new ColorEvaluator();
   public final Vec3 scratchColor = new Vec3();

   @Override
   public final Object evaluate(float fraction, Object startValue, Object endValue) {
      Vec3 startColor = (Vec3)startValue;
      Vec3 endColor = (Vec3)endValue;
      float x = Checks.lerp(startColor.x, endColor.x, fraction);
      float y = Checks.lerp(startColor.y, endColor.y, fraction);
      float z = Checks.lerp(startColor.z, endColor.z, fraction);
      // The result is the one scratch vector of the shared INSTANCE, overwritten on every call, so
      // a caller must copy it to keep it.
      Vec3 outColor = this.scratchColor;
      outColor.x = x;
      outColor.y = y;
      outColor.z = z;
      return outColor;
   }
}
