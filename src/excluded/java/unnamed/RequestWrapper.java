/*
 * Wraps a GeneratedMessage by handing it to the ForwardingAdapter constructor, adding no
 * behaviour.
 */
package unnamed;

public final class RequestWrapper extends ForwardingAdapter {

    public RequestWrapper(GeneratedMessage object) {
        super(object);
    }
}
