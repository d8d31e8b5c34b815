/*
 * Forwarding adapter wrapping one generated message, with no behavior of its own.
 */
package unnamed;

public final class SignalTask extends ForwardingAdapter {
    public SignalTask(GeneratedMessage response) {
        super(response);
    }
}
