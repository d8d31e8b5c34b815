/*
 * Defines a message type with an int flags_ field and a ByteString payload_ field, whose shared
 * default instance is registered when the class loads. The static helpers build, parse and fetch
 * the parser through that default instance. dynamicMethod dispatches on an ordinal to return a
 * marker byte, schema info, a new instance, a builder, the default instance or a lazily created
 * parser.
 */
package unnamed;

public final class PayloadMessage extends GeneratedMessage {
    /**
     * Volatile, so a parser published inside the lock is fully visible to threads that read it
     * without taking the lock.
     */
    private static volatile MessageParser2 PARSER;
    private static final PayloadMessage DEFAULT_INSTANCE = new PayloadMessage();
    private int flags_;
    /**
     * Starts as ByteString.EMPTY, and setPayload rejects null, so getPayload never returns null.
     */
    private ByteString payload_ = ByteString.EMPTY;

    static {
        // Runs after DEFAULT_INSTANCE is assigned, because static initialisers execute in textual
        // order.
        GeneratedMessage.registerDefaultInstance(PayloadMessage.class, DEFAULT_INSTANCE);
    }

    public static PayloadMessageBuilder newBuilder() {
        return (PayloadMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static PayloadMessage parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) {
        return (PayloadMessage) GeneratedMessage.parseMessage(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static PayloadMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static MessageParser2 parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public final int getFlags() {
        return this.flags_;
    }

    public final ByteString getPayload() {
        return this.payload_;
    }

    public final void setPayload(ByteString byteString) {
        // Calling getClass() on null throws a NullPointerException, so a null payload is rejected
        // before the field changes.
        byteString.getClass();
        this.payload_ = byteString;
    }

    @Override
    public final Object dynamicMethod(int i, GeneratedMessage message) {
        // Handles ordinals 0, 2, 3, 4, 5 and 6; any other ordinal, including 1, reaches throw
        // null, which raises a NullPointerException.
        int method = MethodOrdinals.ordinalOf(i);
        if (method != 0) {
            if (method != 2) {
                if (method != 3) {
                    if (method != 4) {
                        if (method != 5) {
                            if (method != 6) {
                                throw null;
                            }
                            // Lazily creates the shared parser with double-checked locking
                            MessageParser2 parser = PARSER;
                            if (parser == null) {
                                synchronized (PayloadMessage.class) {
                                    parser = PARSER;
                                    if (parser == null) {
                                        parser = new DefaultInstanceParser(DEFAULT_INSTANCE);
                                        PARSER = parser;
                                    }
                                }
                            }
                            return parser;
                        }
                        // Ordinal 5 returns the shared default instance itself, not a copy.
                        return DEFAULT_INSTANCE;
                    }
                    return new PayloadMessageBuilder(DEFAULT_INSTANCE);
                }
                return new PayloadMessage();
            }
            Object[] objects = {"", ""};
            return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objects);
        }
        return (byte) 1;
    }
}
