/*
 * Builds a new SignalGenerator on each get call from four providers supplied at construction. Each
 * provider's value is cast to the matching constructor parameter type.
 */
package unnamed;

import com.google.android.gms.ads.nonagon.signalgeneration.zza;
import com.google.android.gms.ads.nonagon.signalgeneration.zzj;

import java.util.concurrent.ScheduledExecutorService;

public final class SignalGenerationFactory implements Factory {
    public final DelegatedProvider executorProvider;
    public final DelegatedProvider signalHelperProvider;
    public final DelegatedProvider signalProvider;
    public final DelegatedProvider signalLoggerProvider;

    /**
     * Arguments are stored in order as executor, helper, signal and logger providers. Callers must
     * keep that order, because get casts each provider's value to a fixed type.
     */
    public SignalGenerationFactory(DelegatedProvider delegatedProvider, DelegatedProvider delegatedProvider2, DelegatedProvider delegatedProvider3, DelegatedProvider delegatedProvider4) {
        this.executorProvider = delegatedProvider;
        this.signalHelperProvider = delegatedProvider2;
        this.signalProvider = delegatedProvider3;
        this.signalLoggerProvider = delegatedProvider4;
    }

    @Override
    public final SignalGenerator get() {
        // Each call reads all four providers afresh. A provider returning an incompatible type
        // fails here with a ClassCastException.
        return new SignalGenerator((ScheduledExecutorService) this.executorProvider.get(), (zzj) this.signalHelperProvider.get(), (zza) this.signalProvider.get(), (SignalSink) this.signalLoggerProvider.get());
    }
}
