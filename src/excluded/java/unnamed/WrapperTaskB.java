/*
 * Forwarding adapter over a message source; it adds nothing to its base.
 */
package unnamed;

public final class WrapperTaskB extends ForwardingAdapter {
    public WrapperTaskB( MessageSource message) {
        super(message);
    }
}
