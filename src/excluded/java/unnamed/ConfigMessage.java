/*
 * Generated message type that registers one shared default instance when the class loads. Its
 * dispatch method answers requests by an index computed with ListUtils.toIndex. The answers are a
 * constant byte, schema info built around the default instance, a fresh instance, a builder seeded
 * from the default, the default itself, or one lazily created shared parser.
 */
package unnamed;

public final class ConfigMessage extends GeneratedMessage {
    private int bitField0;
    private ConfigDetails field1;
    private int field2;
    private ConfigOptions field3;

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;

    private ItemList unknownFields = EmptyItems.EMPTY;
    private static final ConfigMessage DEFAULT_INSTANCE;
    /**
     * Volatile so the double-checked locking in the parser case publishes a fully constructed
     * parser to other threads.
     */
    private static volatile MessageParser2 PARSER;

    static {
        // Registration runs in the static initializer, so DEFAULT_INSTANCE is non-null before any
        // dispatch case reads it.
        ConfigMessage defaultInstance = new ConfigMessage();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessage.registerDefaultInstance(ConfigMessage.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(int modeIndex, GeneratedMessage arg) {
        // Index 1 has no case and, like any index above 6, falls through to the default branch.
        switch (ListUtils.toIndex(modeIndex)) {
            case 0 -> {
                return (byte) 1;
            }
            case 2 -> {
                // The array hands ConfigItem.class and ConfigEnumVerifier.INSTANCE, together with
                // string entries, to the schema info.
                Object[] parameters = {"", "", "", ConfigItem.class, "", ConfigEnumVerifier.INSTANCE, ""};
                ConfigMessage defaultInstance = DEFAULT_INSTANCE;
                return new RawMessageInfo(defaultInstance, "", parameters);
            }
            case 3 -> {
                return new ConfigMessage();
            }
            case 4 -> {
                return new ConfigMessageBuilder(DEFAULT_INSTANCE);
            }
            case 5 -> {
                return DEFAULT_INSTANCE;
            }
            case 6 -> {
                MessageParser2 messageParser = PARSER;
                if (messageParser == null) {
                    // The null check is repeated under the class lock, so racing threads create
                    // only one parser.
                    synchronized (ConfigMessage.class) {
                        messageParser = PARSER;
                        if (messageParser == null) {
                            messageParser = new DefaultInstanceParser(DEFAULT_INSTANCE);
                            PARSER = messageParser;
                        }
                    }
                }
                return messageParser;
            }
            default -> {
                // Throwing null raises a NullPointerException for any unhandled index.
                throw null;
            }
        }
    }
}
