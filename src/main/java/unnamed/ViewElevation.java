package unnamed;

import android.view.View;

/**
 * Utilities for View elevation.
 *
 */
public abstract class ViewElevation {
  /**
   * Returns the z position of a given View.
   */
  public static float getElevation(View view) {
    // getZ is the elevation plus translationZ, not elevation alone.
    return view.getZ();
  }
}
