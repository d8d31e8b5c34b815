/*
 * Runnable that sets the slider's t0 field to -1 and invalidates the slider so it redraws.
 */
package com.google.android.material.slider;

public final class d implements Runnable {
    public final BaseSlider h;

    public d(BaseSlider slider) {
        this.h = slider;
    }

    @Override
    public final void run() {
        BaseSlider baseSlider = this.h;
        baseSlider.t0 = -1;
        baseSlider.invalidate();
    }
}
