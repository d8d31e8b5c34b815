/*
 * Builder type whose only behavior is handing a GeneratedMessage to ForwardingAdapter.
 */
package unnamed;

public final class MessageLiteBuilderImpl extends ForwardingAdapter {
    public MessageLiteBuilderImpl(GeneratedMessage generatedMessage) {
        super(generatedMessage);
    }
}
