package unnamed;

import android.view.View;

/**
 * A delayed step on a view, chosen by kind. Kind 10 enables the view (the "don't show again" box
 * of the UVC-issue prompt, which stays disabled for its first seconds).
 */
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final View view;

    public DelayedRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10:
                view.setEnabled(true);
                break;
        }
    }
}
