/*
 * Holds one boolean configuration flag for signals collection on the service, defaulting to true.
 */
package unnamed;

public abstract class SignalsFlags {
    public static final ConfigFlag signalsCollectionEnabled = ConfigFlag.ofBoolean("gads:signals_collection_on_service:enabled", true);
}
