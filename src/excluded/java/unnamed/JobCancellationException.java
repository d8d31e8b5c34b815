/*
 * CancellationException that records the cancelled JobHandle, compares by message, job and cause,
 * and skips capturing a stack trace.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException {
    /**
     * Transient, so the job is not written when the exception is serialized.
     */
    public final transient JobHandle job;

    public JobCancellationException(String message, Throwable cause, JobHandle job) {
        super(message);
        this.job = job;
        // Only a non-null cause is passed to initCause; otherwise the cause is left unset.
        if (cause != null) {
            initCause(cause);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof JobCancellationException) {
                JobCancellationException e = (JobCancellationException) other;
                if (Preconditions.areEqual(e.getMessage(), getMessage()) && Preconditions.areEqual(e.job, this.job) && Preconditions.areEqual(e.getCause(), getCause())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Sets an empty stack instead of capturing frames, which keeps construction cheap.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    @Override
    public final int hashCode() {
        String message = getMessage();
        // Throws NullPointerException for a null message, and the next line throws the same for a
        // null job.
        message.getClass();
        int result = message.hashCode() * 31;
        int hashCode = (this.job.hashCode() + result) * 31;
        Throwable cause = getCause();
        return hashCode + (cause != null ? cause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
