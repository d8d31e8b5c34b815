/*
 * Wraps a GeneratedMessage by handing it to the ForwardingAdapter constructor.
 */
package unnamed;

public final class GeneratedMessageWrapper extends ForwardingAdapter {
    public GeneratedMessageWrapper(GeneratedMessage generatedMessage) {
        super(generatedMessage);
    }
}
