/*
 * Animator listener for a vd target whose step value picks the active callback: step 1 acts when
 * an animation ends, step 0 when it repeats, and every other case only calls the superclass
 * method.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Animator callbacks for {@link vd}; {@code step} selects which callback does the work. */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final int step;
    public final vd target;

    public AnimationEndListener(vd indicatorController, int i) {
        this.step = i;
        this.target = indicatorController;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (this.step) {
            case 1:
                super.onAnimationEnd(animator);
                vd indicatorController = this.target;
                // c() runs first; then, only if j is set, it receives the target's a, which must
                // be an e30 or the cast throws.
                indicatorController.c();
                s8 animatableIndicatorHost = indicatorController.j;
                if (animatableIndicatorHost != null) {
                    e30 progressIndicatorDrawable = (e30) indicatorController.a;
                    animatableIndicatorHost.a(progressIndicatorDrawable);
                    return;
                }
                return;
            default:
                super.onAnimationEnd(animator);
                return;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        switch (this.step) {
            case 0:
                super.onAnimationRepeat(animator);
                vd indicatorController = this.target;
                // Moves g forward by vd.l.length, wrapped to f.e.length, so with 4 and 3 g goes 0,
                // 1, 2, 0; f.e must not be empty.
                indicatorController.g = (indicatorController.g + vd.l.length) % indicatorController.f.e.length;
                return;
            default:
                super.onAnimationRepeat(animator);
                return;
        }
    }
}
