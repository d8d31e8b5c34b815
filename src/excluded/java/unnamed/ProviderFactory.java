/*
 * Builds one of three component types on each get(), chosen by the index fixed at construction. It
 * draws on a context provider, the value held in a Wrapper, and a third provider that supplies
 * either an Executor or version info. Indexes 0 and 2 give ExecutorComponent, 1 and 3 give
 * VersionInfoComponent, and 4 and every other value give ContextComponent. Each call constructs a
 * fresh object.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import java.util.concurrent.Executor;

public final class ProviderFactory implements InstanceFactory {
    public final DelegatedProvider contextProvider;
    public final Wrapper dependencyProvider;
    public final InstanceProvider executorProvider;
    public final int index;

    public ProviderFactory(DelegatedProvider contextProvider, Wrapper dependencyProvider, InstanceProvider executorProvider, int index) {
        super();

        this.index = index;
        this.contextProvider = contextProvider;
        this.dependencyProvider = dependencyProvider;
        this.executorProvider = executorProvider;
    }

    /**
     * Sets the same three fields as the first constructor; only the order of the two provider
     * arguments differs.
     */
    public ProviderFactory(DelegatedProvider contextProvider, InstanceProvider executorProvider, Wrapper dependencyProvider, int index) {
        super();

        this.index = index;
        this.contextProvider = contextProvider;
        this.executorProvider = executorProvider;
        this.dependencyProvider = dependencyProvider;
    }

    @Override
    public final Object get() {
        DelegatedProvider provider1;
        Wrapper wrapper1;
        InstanceProvider provider2;
        int switchValue = this.index;

        // The Wrapper is read through its value field rather than called, so the input is whatever
        // object it holds at this moment.
        wrapper1 = this.dependencyProvider;
        provider2 = this.executorProvider;
        provider1 = this.contextProvider;

        switch (switchValue) {
            case 0:
                return new ExecutorComponent((Context) provider1.get(), (ExecutorComponentInput) wrapper1.value, (Executor) provider2.get(), 1);
            case 1:
                Context context = (Context) provider1.get();
                // For indexes 1 and 3 the third provider must be a VersionInfoProvider, or this
                // cast throws ClassCastException.
                VersionInfoProvider versionInfoProvider = (VersionInfoProvider) provider2;
                VersionInfoParcel versionInfo = versionInfoProvider.getVersionInfo();
                VersionInfoComponentInput input = (VersionInfoComponentInput) wrapper1.value;
                SignalExecutor signalExecutor = AdExecutors.primaryExecutor;
                // Case 1 also needs the shared primary executor to be non-null before the
                // component is built.
                Checks.checkNotNull(signalExecutor);

                return new VersionInfoComponent(context, versionInfo, input, signalExecutor);
            case 2:
                return new ExecutorComponent((Context) provider1.get(), (SharedComponentInput) wrapper1.value, (Executor) provider2.get(), 2);
            case 3:
                return new VersionInfoComponent((Context) provider1.get(), (SharedComponentInput) wrapper1.value, ((VersionInfoProvider) provider2).getVersionInfo());
            case 4:
                return new ContextComponent((Context) provider1.get(), (Executor) provider2.get(), (ContextComponentInput) wrapper1.value, 0);
            default:
                return new ContextComponent((Context) provider1.get(), (Executor) provider2.get(), (ContextComponentInput) wrapper1.value, 1);
        }
    }
}
