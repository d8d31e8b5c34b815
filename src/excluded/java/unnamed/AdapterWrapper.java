/*
 * Wraps a generated message by passing it unchanged to the forwarding adapter base.
 */
package unnamed;

public final class AdapterWrapper extends ForwardingAdapter {
    public AdapterWrapper(GeneratedMessage generatedMessage) {
        super(generatedMessage);
    }
}
