/*
 * Hands a MessageInstance to ForwardingAdapter and adds no behaviour.
 */
package unnamed;

public final class ContextBridge extends ForwardingAdapter {
    public ContextBridge(final MessageInstance proxy) {
        super(proxy);
    }
}
