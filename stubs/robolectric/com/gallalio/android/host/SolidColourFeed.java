// Shared by the stand-ins for the phone's camera (ShadowRepeatingCaptureSession) and its screen
// (ShadowScreenVirtualDisplay): a thread that draws a plain picture, one solid colour, into each
// surface its source names, at a steady 30 frames a second, until stopped or until the source
// names none (null). A surface that can't be drawn into gets nothing.
package com.gallalio.android.host;

import android.graphics.Canvas;
import android.view.Surface;

import java.util.Collection;
import java.util.function.Supplier;

final class SolidColourFeed implements Runnable {
    private static final long PERIOD_MS = 33;

    private final int colour;
    private final Supplier<Collection<Surface>> targets;
    private volatile Thread thread;

    SolidColourFeed(String name, int colour, Supplier<Collection<Surface>> targets) {
        this.colour = colour;
        this.targets = targets;
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the thread and waits for its last picture. */
    void stop() {
        final Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        final Thread self = Thread.currentThread();
        long next = System.nanoTime();
        for (Collection<Surface> now = targets.get(); thread == self && now != null; now = targets.get()) {
            for (Surface surface : now) {
                try {
                    final Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(colour);
                    surface.unlockCanvasAndPost(canvas);
                } catch (RuntimeException unusable) {
                    // Released, or not a surface this host can draw into.
                }
            }
            next += PERIOD_MS * 1_000_000;
            final long wait = next - System.nanoTime();
            if (wait <= 0) {
                next = System.nanoTime(); // fell behind: no burst to catch up
            } else {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
