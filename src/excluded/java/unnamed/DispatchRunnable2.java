/*
 * Runnable that keeps a mode number and a TaskTarget given at construction, and picks one of three
 * branches in run by that mode.
 */
package unnamed;

public final class DispatchRunnable2 implements Runnable {
    public final int mode;
    public final TaskTarget target;

    public DispatchRunnable2(TaskOwner reference, TaskTarget future, int value) {
        this.mode = value;
        this.target = future;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        switch (mode) {
            case 0:
                throw null;
            case 1:
                throw null;
            default:
                throw null;
        }
    }
}
