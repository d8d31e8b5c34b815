/*
 * Holds a client, a scheduled executor and a task listener, plus a static default taken from
 * ev3.i, and passes itself to each ScopeProvider it builds.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public final class TaskFactory {
    public final SignalSourceHost client;
    public static final ev3 DEFAULT = ev3.i;
    public final ScheduledExecutorService scheduler;
    public final TaskListener listener;

    public TaskFactory(SignalSourceHost client, ScheduledExecutorService backgroundExecutor, TaskListener lifecycle) {
        this.client = client;
        this.scheduler = backgroundExecutor;
        this.listener = lifecycle;
    }

    public final ScopeProvider create(n70 initialFuture, Object tag) {
        // An immutable one-element list; the same future is also passed twice more beside it.
        List<n70> futures = Collections.singletonList(initialFuture);
        return new ScopeProvider(this, tag, null, initialFuture, futures, initialFuture);
    }
}
