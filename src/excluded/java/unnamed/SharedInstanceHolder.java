/*
 * Holds one shared NullCancelListener for use as a default callback.
 */
package unnamed;

public abstract class SharedInstanceHolder {
    public static final NullCancelListener DEFAULT_CALLBACK = new NullCancelListener();
}
