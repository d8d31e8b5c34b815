/*
 * Holds two shared static instances: a Scheduler made with 4 and a Limiter made with 2.
 */
package unnamed;

/**
 * Shared default instances.
 */
public abstract class DefaultExecutors {

  public static final Scheduler defaultScheduler = new Scheduler(4);

  public static final Limiter defaultLimiter = new Limiter(2);
}
