/*
 * Generated-style message with two list fields. It registers a shared default instance at class
 * load and serves, through one dispatch method keyed by ordinal, a marker byte, its message info,
 * new instances, wrappers around the default instance, the default itself and a lazily built
 * parser.
 */
package unnamed;

public final class ProtoConfigMessage2 extends GeneratedMessage {
    private static final ProtoConfigMessage2 DEFAULT_INSTANCE;
    private FieldList itemsCopy;
    private FieldList items;
    private static volatile MessageParser2 parser;

    static {
        DEFAULT_INSTANCE = new ProtoConfigMessage2();
        GeneratedMessage.registerDefaultInstance(ProtoConfigMessage2.class, DEFAULT_INSTANCE);
    }

    {
        // Instance initializer: both list fields start as the shared EmptyFieldList.EMPTY, so a
        // fresh message owns no list storage.
        itemsCopy = (items = EmptyFieldList.EMPTY);
    }

    public static ProtoConfigMessage2 parseFrom(byte[] panelType, ExtensionRegistryLite extensionRegistryLite) throws CheckedMessageException {
        return (ProtoConfigMessage2) GeneratedMessage.parseMessage(DEFAULT_INSTANCE, panelType, extensionRegistryLite);
    }

    @Override
    public final Object dispatchMethod(int methodId, GeneratedMessage generatedMessage) {
        // methodId goes through ListUtils.ordinal; ordinals 0 and 2 to 6 are handled, and any
        // other, such as 1, reaches throw null, which raises a NullPointerException.
        switch (ListUtils.ordinal(methodId)) {
            case 0: {
                return Byte.valueOf((byte) 1);
            }
            case 2: {
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", ""});
            }
            case 3: {
                return new ProtoConfigMessage2();
            }
            case 4: {
                return new ReflectionMessage(DEFAULT_INSTANCE);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            case 6: {
                // Double-checked locking: the volatile parser is read once without a lock, and
                // only a null result takes the class lock and checks again, so concurrent first
                // calls create a single parser.
                MessageParser2 messageParser = parser;
                if (messageParser == null) {
                    synchronized (ProtoConfigMessage2.class) {
                        MessageParser2 messageParser2 = parser;
                        if (messageParser2 == null) {
                            messageParser2 = new DefaultInstanceParser(DEFAULT_INSTANCE);
                            parser = messageParser2;
                        }
                        return messageParser2;
                    }
                }
                return messageParser;
            }
        }
        throw null;
    }
}
