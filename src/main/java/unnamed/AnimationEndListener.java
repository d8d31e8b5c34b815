package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

/**
 * End listener of MainActivity's toolbar slide: kind 0 follows the slide out when entering full
 * screen, kind 1 the slide back when leaving it.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Activity activity;
    public final View toolbar;
    public boolean canceled;

    public AnimationEndListener(Activity activity, View toolbar, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.toolbar = toolbar;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        canceled = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // A slide that was cut short (the other slide started) leaves the toolbar to that one.
        if (canceled || activity.isFinishing()) {
            return;
        }
        switch (kind) {
            case 0:
                toolbar.setVisibility(View.GONE);
                break;
            default:
                toolbar.setVisibility(View.VISIBLE);
                break;
        }
    }
}
