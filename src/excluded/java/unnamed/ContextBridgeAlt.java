/*
 * Passes a MessageInstance to ForwardingAdapter and adds nothing else.
 */
package unnamed;

public final class ContextBridgeAlt extends ForwardingAdapter {
    public ContextBridgeAlt(final MessageInstance proxy) {
        super(proxy);
    }
}
