/*
 * Exposes one public, mutable AdWrapper delegate as a ProxyInterface.
 */
package unnamed;

public final class DelegatingHolder implements ProxyInterface {
    public AdWrapper delegate;
}
