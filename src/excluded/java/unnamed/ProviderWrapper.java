/*
 * Builds an object on each get call by fetching a value from the wrapped DelegatedProvider and
 * handling it as the fixed kind selects. Kinds 0, 1 and 5 hand the fetched value back after a
 * Checks.checkNotNull call. Kinds 22 and up pass it to SetFactory.create. The other kinds wrap it
 * in a new object, usually a SignalSource paired with an executor from AdExecutors. Both fields
 * are set once in a constructor, so one instance always takes the same branch.
 */
package unnamed;

import java.util.Set;

public final class ProviderWrapper implements Factory {
    /**
     * Selects the switch branch in get; a value above 28 or below 0 falls to the default branch,
     * which behaves like kinds 22 to 28.
     */
    public final int kind;
    /**
     * Queried once per get call; its result is cast to the type the kind expects, so a mismatched
     * value throws ClassCastException.
     */
    public final DelegatedProvider provider;

    /**
     * The SetFactory argument is not stored, and kind is always fixed at 25, so get sends the
     * provider's SignalSet and the signal executor to SetFactory.create.
     */
    public ProviderWrapper(SetFactory setFactory, DelegatedProvider delegatedProvider) {
        this.kind = 25;
        this.provider = delegatedProvider;
    }

    @Override
    public final Object get() {
        Set create;
        switch (this.kind) {
            case 0:
                // Kinds 0, 1 and 5 return the provider's own value after the null check rather
                // than building a new object.
                SignalRecord signalRecord = (SignalRecord) this.provider.get();
                Checks.checkNotNull(signalRecord);
                return signalRecord;
            case 1:
                SignalState signalState = (SignalState) this.provider.get();
                Checks.checkNotNull(signalState);
                return signalState;
            case 2:
                // Kinds 2, 6 and 7 read their executor straight from AdExecutors: kind 2 uses
                // signalExecutor, and kinds 6 and 7 use defaultExecutor.
                return new SignalSource((ScriptHandler) this.provider.get(), AdExecutors.signalExecutor);
            case 3:
                // Kinds 3 and 9 to 19 share one pattern: cast, check AdExecutors.signalExecutor
                // with Checks.checkNotNull, then wrap both in a new SignalSource. They differ only
                // in the cast type.
                SignalData signalData = (SignalData) this.provider.get();
                SignalExecutor signalExecutor = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor);
                return new SignalSource(signalData, signalExecutor);
            case 4:
                // Kinds 4, 8 and 21 wrap the fetched value without any executor, in a
                // SignalWrapper, SignalAdapter and SignalCollector respectively.
                return new SignalWrapper((SignalBinder) this.provider.get());
            case 5:
                SignalHolder signalHolder = (SignalHolder) this.provider.get();
                Checks.checkNotNull(signalHolder);
                return signalHolder;
            case 6:
                SignalHolder signalHolder2 = (SignalHolder) this.provider.get();
                // The SignalSource built on the default executor is not returned directly but
                // wrapped in a SignalObserver.
                SignalSource signalSource = new SignalSource(signalHolder2, AdExecutors.defaultExecutor);
                int i = SignalUtils.initMarker;
                return new SignalObserver(signalSource);
            case 7:
                return new SignalSource((SignalEntry) this.provider.get(), AdExecutors.defaultExecutor);
            case 8:
                return new SignalAdapter((SignalBinder) this.provider.get());
            case 9:
                SignalPayload signalPayload = (SignalPayload) this.provider.get();
                SignalExecutor signalExecutor2 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor2);
                return new SignalSource(signalPayload, signalExecutor2);
            case 10:
                SignalPayload signalPayload2 = (SignalPayload) this.provider.get();
                SignalExecutor signalExecutor3 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor3);
                return new SignalSource(signalPayload2, signalExecutor3);
            case 11:
                SignalPayload signalPayload3 = (SignalPayload) this.provider.get();
                SignalExecutor signalExecutor4 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor4);
                return new SignalSource(signalPayload3, signalExecutor4);
            case 12:
                SignalPayload signalPayload4 = (SignalPayload) this.provider.get();
                SignalExecutor signalExecutor5 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor5);
                return new SignalSource(signalPayload4, signalExecutor5);
            case 13:
                SignalPayload signalPayload5 = (SignalPayload) this.provider.get();
                SignalExecutor signalExecutor6 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor6);
                return new SignalSource(signalPayload5, signalExecutor6);
            case 14:
                SignalPayload signalPayload6 = (SignalPayload) this.provider.get();
                SignalExecutor signalExecutor7 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor7);
                return new SignalSource(signalPayload6, signalExecutor7);
            case 15:
                SignalHandler2 signalHandler2 = (SignalHandler2) this.provider.get();
                SignalExecutor signalExecutor8 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor8);
                return new SignalSource(signalHandler2, signalExecutor8);
            case 16:
                SignalHandler2 signalHandler22 = (SignalHandler2) this.provider.get();
                SignalExecutor signalExecutor9 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor9);
                return new SignalSource(signalHandler22, signalExecutor9);
            case 17:
                SignalHandler2 signalHandler23 = (SignalHandler2) this.provider.get();
                SignalExecutor signalExecutor10 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor10);
                return new SignalSource(signalHandler23, signalExecutor10);
            case 18:
                SignalHandler2 signalHandler24 = (SignalHandler2) this.provider.get();
                SignalExecutor signalExecutor11 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor11);
                return new SignalSource(signalHandler24, signalExecutor11);
            case 19:
                SignalFilter signalFilter = (SignalFilter) this.provider.get();
                SignalExecutor signalExecutor12 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor12);
                return new SignalSource(signalFilter, signalExecutor12);
            case 20:
                SignalSink signalSink = (SignalSink) this.provider.get();
                SignalExecutor signalExecutor13 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor13);
                // Kind 20 is the one case that builds a SignalBinder instead of a SignalSource
                // from the value and executor.
                return new SignalBinder(signalSink, signalExecutor13);
            case 21:
                return new SignalCollector((SignalLogger) this.provider.get());
            case 22:
                SignalSet signalSet = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor14 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor14);
                // Kinds 22 to 28 and the default leave the switch with break and reach the shared
                // return below. Both the executor and the created Set go through
                // Checks.checkNotNull.
                create = SetFactory.create(signalSet, signalExecutor14);
                Checks.checkNotNull(create);
                break;
            case 23:
                SignalSet signalSet2 = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor15 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor15);
                create = SetFactory.create(signalSet2, signalExecutor15);
                Checks.checkNotNull(create);
                break;
            case 24:
                SignalSet signalSet3 = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor16 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor16);
                create = SetFactory.create(signalSet3, signalExecutor16);
                Checks.checkNotNull(create);
                break;
            case 25:
                SignalSet signalSet4 = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor17 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor17);
                create = SetFactory.create(signalSet4, signalExecutor17);
                Checks.checkNotNull(create);
                break;
            case 26:
                SignalSet signalSet5 = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor18 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor18);
                create = SetFactory.create(signalSet5, signalExecutor18);
                Checks.checkNotNull(create);
                break;
            case 27:
                SignalSet signalSet6 = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor19 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor19);
                create = SetFactory.create(signalSet6, signalExecutor19);
                Checks.checkNotNull(create);
                break;
            case 28:
                SignalSet signalSet7 = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor20 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor20);
                create = SetFactory.create(signalSet7, signalExecutor20);
                Checks.checkNotNull(create);
                break;
            default:
                SignalSet signalSet8 = (SignalSet) this.provider.get();
                SignalExecutor signalExecutor21 = AdExecutors.signalExecutor;
                Checks.checkNotNull(signalExecutor21);
                create = SetFactory.create(signalSet8, signalExecutor21);
                Checks.checkNotNull(create);
                break;
        }
        // Reached only by the break cases; every other case returns from inside the switch.
        // Example: kind 25 from the first constructor lands here with the Set from
        // SetFactory.create.
        return create;
    }

    /**
     * Lets the caller pick any kind; a value outside 0 to 28 takes the default branch.
     */
    public ProviderWrapper(DelegatedProvider delegatedProvider, int i) {
        this.kind = i;
        this.provider = delegatedProvider;
    }
}
