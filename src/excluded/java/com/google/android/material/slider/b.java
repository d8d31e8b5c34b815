/*
 * Scroll listener that calls the slider's O() each time the view tree reports a scroll change.
 */
package com.google.android.material.slider;

import android.view.ViewTreeObserver;

public final class b implements ViewTreeObserver.OnScrollChangedListener {
    public final BaseSlider h;

    public b(BaseSlider slider) {
        this.h = slider;
    }

    @Override
    public final void onScrollChanged() {
        int unused = BaseSlider.a1;
        this.h.O();
    }
}
