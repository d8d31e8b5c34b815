/*
 * Forwarding adapter built around a single generated message, adding no behavior.
 */
package unnamed;

public final class ProcessTask extends ForwardingAdapter {
    public ProcessTask(GeneratedMessage response) {
        super(response);
    }
}
