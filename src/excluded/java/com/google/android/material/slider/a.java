/*
 * Animates the slider's value labels: on each animator frame it stores the raw fraction in every
 * LabelDrawable of the slider's s collection, adds an eased copy, and schedules redraws of each
 * label and of the slider.
 */
package com.google.android.material.slider;

import android.animation.ValueAnimator;

import java.util.Iterator;

import unnamed.LabelDrawable;
import unnamed.MathUtils;

public final class a implements ValueAnimator.AnimatorUpdateListener {
    public final BaseSlider a;

    public a(BaseSlider slider) {
        this.a = slider;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int unused = BaseSlider.a1;
        float animatedFraction = ((Float) animation.getAnimatedValue()).floatValue();
        BaseSlider baseSlider = this.a;
        Iterator it = baseSlider.s.iterator();
        while (it.hasNext()) {
            LabelDrawable labelDrawable = (LabelDrawable) it.next();
            labelDrawable.animatedFraction = animatedFraction;
            labelDrawable.animatedValue = animatedFraction;
            // The eased fraction runs the raw fraction through a cubic Bezier with fixed control
            // values, so it can differ from the linear value stored just above.
            labelDrawable.interpolatedFraction = MathUtils.cubicBezier(0.0f, 1.0f, 0.19f, 1.0f, animatedFraction);
            labelDrawable.invalidateSelf();
        }
        baseSlider.postInvalidateOnAnimation();
    }
}
