/*
 * Global-layout listener that makes the same O() call on the slider after each layout pass of the
 * view tree.
 */
package com.google.android.material.slider;

import android.view.ViewTreeObserver;

public final class c implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseSlider h;

    public c(BaseSlider slider) {
        this.h = slider;
    }

    @Override
    public final void onGlobalLayout() {
        int unused = BaseSlider.a1;
        this.h.O();
    }
}
