/*
 * Drawable whose painting and outline come from the backgrounds held by an ActionBarContainer.
 * Those backgrounds are read at call time, so changes to the container's fields show up on the
 * next draw without rebuilding this drawable. In split mode only the split background is used.
 * Otherwise the normal background is drawn and, when stacked, the stacked background is drawn over
 * it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

/**
 * A drawable that delegates drawing and outlining to the supplied {@link ActionBarContainer}.
 */
public final class ActionBarBackgroundDrawable extends Drawable {

    public final ActionBarContainer mContainer;

    public ActionBarBackgroundDrawable(ActionBarContainer container) {
        mContainer = container;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mContainer.mIsSplit) {
            if (mContainer.mSplitBackground != null) {
                mContainer.mSplitBackground.draw(canvas);
            }
        } else {
            if (mContainer.mBackground != null) {
                mContainer.mBackground.draw(canvas);
            }
            // Drawn after the main background so it paints on top; needs both a stacked drawable
            // and the stacked flag.
            if (mContainer.mStackedBackground != null && mContainer.mIsStacked) {
                mContainer.mStackedBackground.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Empty implementation
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Empty implementation
    }

    @Override
    public int getOpacity() {
        // UNKNOWN, because opacity depends on which container backgrounds end up drawn.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void getOutline(Outline outline) {
        if (mContainer.mIsSplit) {
            if (mContainer.mSplitBackground != null) {
                mContainer.mSplitBackground.getOutline(outline);
            }
        } else {
            if (mContainer.mBackground != null) {
                mContainer.mBackground.getOutline(outline);
            }
        }
    }
}
