package unnamed;

/**
 * Pairs a string key with its AdSignal payload. Neither is checked for null.
 */
public final class KeyedValue {
    public final String key;
    /** The data for this key. */
    public final AdSignal payload;

    public KeyedValue(String key, AdSignal data) {
        this.key = key;
        this.payload = data;
    }
}
