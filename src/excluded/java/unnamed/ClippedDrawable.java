/*
 * Draws the inherited shape everywhere except inside the state's cutout rectangle, and restores
 * the canvas clip afterwards.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Region;
import android.os.Build;

public final class ClippedDrawable extends BaseDrawable2 {

    public ClippedDrawable(DrawableOptions opts) {
        super(opts);
    }

    @Override
    public void drawShape(Canvas canvas) {
        if(state.cutoutBounds.isEmpty()) {
            super.drawShape(canvas);
        } else {
            canvas.save();
            // clipOutRect exists only from API 26; older versions get the same effect from a
            // DIFFERENCE clip.
            if(Build.VERSION.SDK_INT >= 26) {
                canvas.clipOutRect(state.cutoutBounds);
            } else {
                canvas.clipRect(state.cutoutBounds, Region.Op.DIFFERENCE);
            }

            super.drawShape(canvas);
            canvas.restore();
        }
    }
}
