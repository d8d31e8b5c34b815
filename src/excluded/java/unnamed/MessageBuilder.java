/*
 * Builder that hands its generated message straight to the ForwardingAdapter superclass.
 */
package unnamed;

public final class MessageBuilder extends ForwardingAdapter {
    public MessageBuilder(GeneratedMessage generatedMessage) {
        super(generatedMessage);
    }
}
