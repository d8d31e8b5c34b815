/*
 * Wraps a non-null Throwable as a failure result; FAILURE is one shared instance holding a generic
 * future-failure exception.
 */
package unnamed;

import java.util.Objects;

public final class FailureHolder {
  public static final FailureHolder FAILURE = new FailureHolder(new FutureFailureException("Failure occurred while trying to finish a future."));
  public final Throwable exception;

  public FailureHolder(Throwable exception) {
    Objects.requireNonNull(exception);
    this.exception = exception;
  }
}
