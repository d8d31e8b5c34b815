/*
 * Keeps one cancel listener and, if cancelable is already set, calls a newly installed listener at
 * once.
 */
package unnamed;

public final class CancellationSignal {
    public boolean cancelable;
    public CancelListener cancelListener;
    public boolean inProgress;

    public final void setOnCancelListener(CancelListener onCancelListener) {
        synchronized (this) {
            // Blocks while inProgress is set; an interrupt is swallowed and the loop simply waits
            // again.
            while (inProgress) {
                try {
                    wait();
                }
                catch (InterruptedException interruptedException) {
                }
            }
            // Setting the same listener again returns early, so it is never notified twice.
            if (cancelListener == onCancelListener) {
                return;
            }
            cancelListener = onCancelListener;
            // A null listener only clears the slot; a non-null one fires only when cancelable is
            // true.
            if (!cancelable || onCancelListener == null) {
                return;
            }
        }

        // notified outside the lock
        onCancelListener.onCancel();
    }
}
