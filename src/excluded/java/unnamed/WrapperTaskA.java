/*
 * Forwarding adapter over a message source; it adds nothing to its base.
 */
package unnamed;

public final class WrapperTaskA extends ForwardingAdapter {
    public WrapperTaskA(MessageSource message) {
        super(message);
    }
}
