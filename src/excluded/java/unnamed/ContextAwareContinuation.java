/*
 * Wraps a continuation so that the thread context is switched to the delegate's context while it
 * resumes and switched back afterwards. The constructor may store a (context, previous state) pair
 * in a per-thread slot. afterResume restores that pair first. restoreThreadLocal lets a nested
 * instance returned by UndispatchedHelper.enter decide whether the final restore runs.
 */
package unnamed;

public final class ContextAwareContinuation extends ContinuationBase {
	private volatile boolean threadLocalIsSet;
	public final ThreadLocal contextHolder;

	public ContextAwareContinuation(final ContextChain parentContext, final ContinuationDelegate completion) {
		// InterceptorKey.KEY is added only when the parent context lacks it, so an existing
		// element is kept.
		super(parentContext.get(InterceptorKey.KEY) == null ? parentContext.plus(InterceptorKey.KEY) : parentContext, completion);
		this.contextHolder = new ThreadLocal();
		final ContextChain context = completion.context;
		context.getClass();
		// Calling update and then restore at once captures the prior state without leaving it
		// changed. This is skipped when the completion's interceptor is an InterceptorImpl.
		if (!(context.get(ProtoEnum.INTERCEPTOR_KEY) instanceof InterceptorImpl)) {
			final Object updateThreadContext = ThreadContextUtils.updateThreadContext(parentContext, null);
			ThreadContextUtils.restoreThreadContext(parentContext, updateThreadContext);
			this.setThreadLocalContext(parentContext, updateThreadContext);
		}
	}

	public final boolean restoreThreadLocal() {
		// Returns false only if a pair was stored at some point but this thread's slot is already
		// empty; the slot is cleared in every case.
		final boolean b = this.threadLocalIsSet && this.contextHolder.get() == null;
		this.contextHolder.remove();
		return !b;
	}

	public final void setThreadLocalContext(final ContextChain b, final Object o) {
		this.threadLocalIsSet = true;
		this.contextHolder.set(new ThreadLocalValue(b, o));
	}

	@Override
	public final void afterResume(final Object o) {
		if (this.threadLocalIsSet) {
			final ThreadLocalValue saved = (ThreadLocalValue) this.contextHolder.get();
			if (saved != null) {
				final ContextChain context = (ContextChain) saved.context;
				ThreadContextUtils.restoreThreadContext(context, saved.value);
			}
			this.contextHolder.remove();
		}
		final Object unwrap = ResultUtils.unwrap(o);
		final Continuation delegate = this.delegate;
		final ContextChain context2 = delegate.getContext();
		final Object updateThreadContext = ThreadContextUtils.updateThreadContext(context2, null);
		ContextAwareContinuation enter = null;
		// When the update reports NO_STATE, no nested instance is looked up and the finally block
		// restores with NO_STATE.
		if (updateThreadContext != ThreadContextUtils.NO_STATE) {
			enter = UndispatchedHelper.enter(delegate, context2, updateThreadContext);
		}
		try {
			this.delegate.resumeWith(unwrap);
		} finally {
			if (enter == null || enter.restoreThreadLocal()) {
				ThreadContextUtils.restoreThreadContext(context2, updateThreadContext);
			}
		}
	}
}
