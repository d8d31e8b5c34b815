/*
 * Drives the show animation of an ExtendedFloatingActionButton. It supplies the show motion spec,
 * makes the button visible and sets its field P to 2 when an animation starts, and clears the
 * tracked animator and sets P to 0 on cancel. It can also snap the button to fully visible at
 * normal scale.
 */
package unnamed;

import android.animation.Animator;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.gallalio.android.usbdualcamera.R;

public final class FabShowAnimation extends ShowHideAnimationHelper {
    public final ExtendedFloatingActionButton fab;

    public FabShowAnimation(ExtendedFloatingActionButton extendedFloatingActionButton, ViewHolderAdapter viewHolderAdapter) {
        super(extendedFloatingActionButton, viewHolderAdapter);
        this.fab = extendedFloatingActionButton;
    }

    @Override // unnamed.ShowHideAnimationHelper
    public final int getShowMotionSpec() {
        return R.animator.mtrl_extended_fab_show_motion_spec;
    }

    @Override // unnamed.ShowHideAnimationHelper
    public final void onAnimationCancel() {
        this.adapter.target = null;
        // Clearing the tracked animator leaves a later start with nothing to cancel.
        this.fab.P = 0;
    }

    @Override // unnamed.ShowHideAnimationHelper
    public final void onAnimationStart(Animator animator) {
        // Any animator still stored on the adapter is cancelled before this one replaces it, so
        // the earlier tracked animation stops first.
        ViewHolderAdapter viewHolderAdapter = this.adapter;
        Animator animator2 = (Animator) viewHolderAdapter.target;
        if (animator2 != null) {
            animator2.cancel();
        }
        viewHolderAdapter.target = animator;
        ExtendedFloatingActionButton extendedFloatingActionButton = this.fab;
        extendedFloatingActionButton.setVisibility(0);
        extendedFloatingActionButton.P = 2;
    }

    @Override // unnamed.ShowHideAnimationHelper
    public final void resetToVisible() {
        ExtendedFloatingActionButton extendedFloatingActionButton = this.fab;
        extendedFloatingActionButton.setVisibility(0);
        extendedFloatingActionButton.setAlpha(1.0f);
        extendedFloatingActionButton.setScaleY(1.0f);
        extendedFloatingActionButton.setScaleX(1.0f);
    }

    @Override // unnamed.ShowHideAnimationHelper
    public final boolean isNotShowing() {
        // Reading the static field makes sure the button class is initialized
        AnimationSpec animationSpec = ExtendedFloatingActionButton.h0;
        ExtendedFloatingActionButton extendedFloatingActionButton = this.fab;
        int visibility = extendedFloatingActionButton.getVisibility();
        int i = extendedFloatingActionButton.P;
        // Visible button: true unless P is 1. Hidden button: true only while P is 2, as set by
        // onAnimationStart.
        if (visibility != 0 ? i == 2 : i != 1) {
            return true;
        }
        return false;
    }
}
