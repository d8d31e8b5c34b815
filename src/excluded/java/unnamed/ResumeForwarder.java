/*
 * Forwards a job cancellation to a Cancellable. invoke casts its argument to Throwable, passes it
 * to resumer.cancel and returns Unit.INSTANCE.
 */
package unnamed;

public final class ResumeForwarder extends AbstractJobCoroutine {

	public final Cancellable resumer;

	public ResumeForwarder(final Cancellable resumer) {
		this.resumer = resumer;
	}

	@Override
	public final Object invoke(final Object o) {
		this.onJobCancelled((Throwable) o);
		return Unit.INSTANCE;
	}

	@Override
	public final void onJobCancelled(final Throwable t) {
		this.resumer.cancel(t);
	}
}
