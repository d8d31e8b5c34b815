/*
 * Picks the animation implementation by platform level and stores it in impl: AnimatorLegacy below
 * API 30, otherwise AnimatorApi30 around an animation from WindowInsetsAnimationFactory.
 */
package unnamed;

import android.os.Build;
import android.view.animation.Interpolator;

public final class AnimationWrapper {
    public Animator2 impl;

    public AnimationWrapper(int type, Interpolator interpolator, long duration) {
        super();
        if (Build.VERSION.SDK_INT < 30) {
            this.impl = new AnimatorLegacy(type, interpolator, duration);
        } else {
            this.impl = new AnimatorApi30(WindowInsetsAnimationFactory.createAnimation(type, interpolator, duration));
        }
    }
}
