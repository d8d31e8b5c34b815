/*
 * Runnable that calls t(h, 4) on the slider's o member; h is public and mutable, and stays -1
 * until assigned.
 */
package com.google.android.material.slider;

public final class f implements Runnable {
    public final BaseSlider i;
    public int h;

    public f(BaseSlider slider) {
        this.i = slider;
        this.h = -1;
    }

    @Override
    public final void run() {
        this.i.o.t(this.h, 4);
    }
}
