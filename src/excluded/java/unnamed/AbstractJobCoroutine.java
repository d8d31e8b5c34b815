/*
 * Abstract coroutine base bound to a job handle that must be assigned to the job field before use.
 * getJob returns that field and otherwise calls Preconditions.throwUninitialized, so dispose,
 * getParent and toString all need the job set first. Disposal removes this object from its job,
 * getContext returns null, isActive always reports true, and subclasses supply the cancellation
 * handler.
 */
package unnamed;

public abstract class AbstractJobCoroutine extends CoroutineBase implements JobOwner, Lifecycle, Cancellable {

    public JobHandle job;

    public abstract void onJobCancelled(Throwable th);

    @Override
    public final ContextElement getContext() {
        return null;
    }

    @Override
    public final void dispose() {
        getJob().remove(this);
    }

    public ParentJob getParent() {
        return getJob();
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    public final JobHandle getJob() {
        JobHandle job = this.job;
        if (job != null) {
            return job;
        }
        Preconditions.throwUninitialized("job");
        throw null;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '@' + IdentityUtils.identityHex(this) + '[' + "job@" + IdentityUtils.identityHex(getJob()) + ']';
    }
}
