/*
 * Wraps a single Thread given at construction and returns that same thread from getThread whenever
 * it is asked.
 */
package unnamed;

public final class ThreadSupplier extends ThreadOwner {
    public final Thread thread;

    public ThreadSupplier(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final Thread getThread() {
        return this.thread;
    }
}
