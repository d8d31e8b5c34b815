package unnamed;

public final class ProtoMessageBridge extends ForwardingAdapter {

  public ProtoMessageBridge(GeneratedMessage source) {
    super(source);
  }

}
