/*
 * Animator end listener that detaches the slider's LabelDrawables from the overlay of the content
 * view that SerializedKey returns for the slider, once the animation finishes.
 */
package com.google.android.material.slider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewOverlay;

import java.util.Iterator;

import unnamed.LabelDrawable;
import unnamed.SerializedKey;

public final class e extends AnimatorListenerAdapter {
    public final BaseSlider a;

    public e(BaseSlider slider) {
        this.a = slider;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        int unused = BaseSlider.a1;
        BaseSlider baseSlider = this.a;
        View contentView = SerializedKey.getContentView(baseSlider);
        // When no content view is found there is no overlay to use, so nothing is removed.
        ViewOverlay viewOverlay = contentView == null ? null : contentView.getOverlay();
        if (viewOverlay != null) {
            Iterator it = baseSlider.s.iterator();
            while (it.hasNext()) {
                viewOverlay.remove((LabelDrawable) it.next());
            }
        }
    }
}
