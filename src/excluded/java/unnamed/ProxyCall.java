/*
 * Subclass of r94 that only passes a t94 prototype to its superclass.
 */
package unnamed;

public final class ProxyCall extends r94 {
    public ProxyCall(t94 prototype) {
        super(prototype);
    }
}
