/*
 * Builds an asynchronous signal future. It may start a SignalCollector on the shared AdExecutors
 * executor, wraps a ListenerHolder in an already-completed future, and transforms it on the
 * provider's executor. The result is bounded by a configured timeout run on the scheduler, and a
 * second AdSignalTransform handles any Throwable. All fields are set once in the constructor and
 * only read afterwards.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzay;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.util.client.zzf;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class AdSignalProvider implements AsyncSignalProvider {
    public final Context context;
    public final Executor executor;
    public final boolean isPrefetchEnabled;
    public final boolean isSignalEnabled;
    public final ScheduledExecutorService scheduler;
    public final SignalRequest signalRequest;

    public AdSignalProvider(SignalRequest signalRequest, Context context, ScheduledExecutorService scheduledExecutorService, SignalExecutor executor, int unused, boolean isSignalEnabled, boolean isPrefetchEnabled) {
        this.signalRequest = signalRequest;
        this.context = context;
        this.scheduler = scheduledExecutorService;
        this.executor = executor;
        this.isSignalEnabled = isSignalEnabled;
        this.isPrefetchEnabled = isPrefetchEnabled;
    }

    @Override
    public final AdFuture getSignalFuture() {
        // The same holder goes to the collector task and to the future chain, so both refer to one
        // object.
        final ListenerHolder holder = new ListenerHolder();
        zzay.zza();
        Context context = this.context;
        // The collector starts only when zzf.zzA accepts the context; otherwise the holder enters
        // the chain as created.
        if (zzf.zzA(context)) {
            AdExecutors.EXECUTOR.execute(new SignalCollector(this.signalRequest, context, holder));
        }
        ImmediateFuture immediateFuture = ImmediateFuture.from(holder);
        AdSignalTransform transform = new AdSignalTransform(this, 1);
        Executor executor = this.executor;
        ChainedFuture chained = FutureUtil.transform(immediateFuture, transform, executor);
        // The timeout is read from configuration on every call and unboxed from a Long as
        // milliseconds.
        ConfigValueType configValueType = AdConfig.SIGNAL_TIMEOUT_MILLIS;
        // Fall back when the signal fails or times out.
        return FutureUtil.catching((ImmediateFuture) FutureUtil.withTimeout(chained, ((Long) zzba.zzc().getValue(configValueType)).longValue(), TimeUnit.MILLISECONDS, this.scheduler),
                Throwable.class, new AdSignalTransform(this, 0), executor);
    }

    @Override
    public final int getSignalId() {
        return 40;
    }
}
