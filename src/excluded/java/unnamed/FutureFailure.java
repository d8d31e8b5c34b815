/*
 * Wraps a Throwable as a failure value. The getClass call throws NullPointerException on a null
 * failure, and loading the class builds and drops one instance.
 */
package unnamed;

public final class FutureFailure
{
    public final Throwable failure;
    
    static {
        new FutureFailure(new FutureException("Failure occurred while trying to finish a future.", 1));
    }
    
    public FutureFailure(final Throwable failure) {
        boolean enabled = Dispatcher.enabled;
        failure.getClass();
        this.failure = failure;
    }
}
