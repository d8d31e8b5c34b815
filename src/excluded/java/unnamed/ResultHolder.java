/*
 * Mutable holder that exposes an AdWrapper delegate through a public field.
 */
package unnamed;

public final class ResultHolder implements ProxyInterface {

    public AdWrapper delegate;
}
