/*
 * Protocol-buffer-style message holding a label, a byte payload and an optional timestamp, whose
 * presence is tracked in the lowest bit of bitField0. A single default instance is created and
 * registered in the static block. dynamicMethod serves the runtime's requests by ordinal and
 * builds the parser lazily.
 */
package unnamed;

public final class SignalMessage extends GeneratedMessage {
  private static final SignalMessage DEFAULT_INSTANCE;
  private static volatile MessageParser2 parser;
  private int bitField0;
  private ByteString data;
  private String label;
  private long timestamp;

  static {
    SignalMessage defaultInstance = new SignalMessage();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessage.registerDefaultInstance(SignalMessage.class, defaultInstance);
  }

  public SignalMessage() {
    this.label = "";
    this.data = ByteString.EMPTY;
  }

  public static SignalMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public final ByteString getData() {
    return this.data;
  }

  public final String getLabel() {
    return this.label;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final boolean hasTimestamp() {
    return (this.bitField0 & 1) != 0;
  }

  @Override
  public final Object dynamicMethod(int m, GeneratedMessage defaultInstance) {
    // Ordinals 0, 2, 3, 4, 5 and 6 are handled; any other ordinal reaches throw null, which throws
    // NullPointerException.
    int ordinal = ListUtils.ordinalOf(m);
    if (ordinal == 0) {
      return (byte) 1;
    }
    if (ordinal == 2) {
      return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
    }
    if (ordinal == 3) {
      return new SignalMessage();
    }
    if (ordinal == 4) {
      return new MessageBuilderImpl(DEFAULT_INSTANCE);
    }
    if (ordinal == 5) {
      return DEFAULT_INSTANCE;
    }
    if (ordinal != 6) {
      throw null;
    }
    MessageParser2 messageParser2 = parser;
    // Double-checked creation: the volatile field is re-read under the class lock, so racing
    // threads end up sharing one parser.
    if (messageParser2 == null) {
      synchronized (SignalMessage.class) {
        MessageParser2 messageParser22 = parser;
        messageParser2 = messageParser22;
        if (messageParser22 == null) {
          MessageParser2 messageParser23 = new DefaultInstanceParser(DEFAULT_INSTANCE);
          parser = messageParser23;
          messageParser2 = messageParser23;
        }
      }
    }
    return messageParser2;
  }
}
