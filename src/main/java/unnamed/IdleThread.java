package unnamed;

/**
 * A lowest-priority thread that only waits until it is interrupted.
 */
public final class IdleThread extends Thread {
  public IdleThread(ThreadGroup threadGroup, String name) {
    super(threadGroup, name);
  }

  @Override
  public final void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
    synchronized (this) {
      try {
        while (true) {
          wait();
        }
      } catch (InterruptedException e) {
      }
    }
  }
}
