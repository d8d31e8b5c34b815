/*
 * Produces one asynchronous signal, and the kind value given at construction decides which signal.
 * getSignals picks a task for that kind and submits it through the source, which is cast to
 * SignalExecutor. getSignalType reports the type number for the same kind. Kinds 0 and 5 are
 * gated: when the gate fails, they return an already-completed placeholder instead of submitting
 * work. Kinds outside 0 to 5 fall to the default branch in both methods.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.gms.ads.internal.client.zzba;

public final class SignalProvider implements AsyncSignalProvider {
    public final int kind;
    public final Context context;
    public final SignalSourceHost source;

    public SignalProvider(Context context, SignalSourceHost source, int kind) {
        this.kind = kind;
        this.context = context;
        this.source = source;
    }

    /**
     * Both constructors set the same three fields; only the parameter order differs.
     */
    public SignalProvider(SignalSourceHost source, Context context, int kind) {
        this.kind = kind;
        this.source = source;
        this.context = context;
    }

    @Override
    public n70 getSignals() {
        int kind = this.kind;
        SignalSourceHost source = this.source;
        switch (kind) {
            case 0: {
                ConfigValueType  flag = AdConfig.contentResolverSignalEnabled;
                n70  future;
                // When this flag is off, the content resolver is never read and no task is
                // submitted.
                if (!((Boolean)zzba.zzc().a(flag))) {
                    future = FutureUtil.immediateFuture(new EmptySignalResult(0, null, false));
                } else {
                    ContentResolver  contentResolver = context.getContentResolver();
                    // A null resolver also yields the empty placeholder result rather than a task.
                    if (contentResolver == null) {
                        future = FutureUtil.immediateFuture(new EmptySignalResult(0, null, false));
                    } else {
                        SignalTask  task = new SignalTask(11, contentResolver);
                        future = ((SignalExecutor)source).submit(task);
                    }
                }
                return future;
            }
            case 1: {
                // Kinds 1 to 4 always submit, passing this provider to the task; only the task
                // code differs, for example 17 for kind 2.
                SignalTask  task = new SignalTask(14, this);
                return ((SignalExecutor)source).submit(task);
            }
            case 2: {
                SignalTask  task = new SignalTask(17, this);
                return ((SignalExecutor)source).submit(task);
            }
            case 3: {
                SignalTask  task = new SignalTask(18, this);
                return ((SignalExecutor)source).submit(task);
            }
            case 4: {
                SignalTask  task = new SignalTask(27, this);
                return ((SignalExecutor)source).submit(task);
            }
            case 5: {
                n70  future;
                // When the flag is off, the result is an ErrorSignal built from -1 and -1 instead
                // of a submitted task.
                if ((Boolean)CrashLoopFlags.crashLoopStatsSignal.getValue()) {
                    SignalTask  task = new SignalTask(28, this);
                    future = ((SignalExecutor)source).submit(task);
                } else {
                    future = FutureUtil.immediateFuture(new ErrorSignal(-1, -1));
                }
                return future;
            }
            default: {
                // Any other kind, such as 6 or -1, submits a SignalSnapshot rather than a
                // SignalTask.
                SignalSnapshot  snapshot = new SignalSnapshot(0, this);
                return ((SignalExecutor)source).submit(snapshot);
            }
        }
    }

    @Override
    public int getSignalType() {
        // Each case pairs with the same kind in getSignals, so kind 0 reports 61 and unknown kinds
        // report 39.
        switch (this.kind) {
            case 0: {
                return 61;
            }
            case 1: {
                return 13;
            }
            case 2: {
                return 18;
            }
            case 3: {
                return 57;
            }
            case 4: {
                return 37;
            }
            case 5: {
                return 59;
            }
            default: {
                return 39;
            }
        }
    }
}
