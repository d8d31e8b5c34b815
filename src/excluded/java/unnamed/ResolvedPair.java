/*
 * Holds a `Latch` and a `da3` as two final references, each set once by the constructor.
 */
package unnamed;

public final class ResolvedPair {

    public final Latch primary;
    public final da3 secondary;

    public ResolvedPair(Latch snsClient, da3 sharedPrefs) {
        this.primary = snsClient;
        this.secondary = sharedPrefs;
    }
}
