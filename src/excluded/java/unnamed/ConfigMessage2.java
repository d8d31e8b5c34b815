/*
 * Message holding an int code and an optional Config, built on a message runtime that works
 * through one shared default instance. The static block creates and registers that instance when
 * the class loads, and parseFrom, newBuilder and parser each delegate to it. The runtime calls
 * dynamicMethod with an operation code to obtain new instances, builders, the default instance or
 * the lazily created parser.
 */
package unnamed;

public final class ConfigMessage2 extends GeneratedMessage {
    private static final ConfigMessage2 DEFAULT_INSTANCE;
    /**
     * Created on first request in dynamicMethod; volatile so a thread that sees it non-null also
     * sees a fully built parser.
     */
    private static volatile MessageParser PARSER;
    /**
     * Bit value 1 marks that setConfig was called; getConfig does not consult it.
     */
    private int bitField0_;
    private int code_;
    private Config config_;

    static {
        ConfigMessage2 defaultInstance = new ConfigMessage2();
        DEFAULT_INSTANCE = defaultInstance;
        // Registration keys the default instance by class so the runtime can look it up.
        GeneratedMessage.registerDefaultInstance(ConfigMessage2.class, defaultInstance);
    }

    public static ConfigMessage2 parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) {
        return (ConfigMessage2) GeneratedMessage.parseFrom(ConfigMessage2.DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConfigMessage2Builder newBuilder() {
        return (ConfigMessage2Builder) ConfigMessage2.DEFAULT_INSTANCE.createBuilder();
    }

    public static MessageParser parser() {
        return ConfigMessage2.DEFAULT_INSTANCE.getParserForType();
    }

    // Answers the message runtime's requests: 0 initialization state, 2 message info,
    // 3 new instance, 4 new builder, 5 default instance, 6 parser.
    @Override
    public final Object dynamicMethod(int method, GeneratedMessage other) {
        int operation = DispatchUtils.getMethodToInvoke(method);
        if(operation != 0) {
            if(operation != 2) {
                if(operation != 3) {
                    if(operation != 4) {
                        if(operation != 5) {
                            if(operation != 6) {
                                throw null;
                            }

                            // Double-checked locking: the volatile field is read once, then
                            // re-read under the class lock, so racing threads create at most one
                            // parser.
                            MessageParser parser = ConfigMessage2.PARSER;
                            if(parser == null) {
                                synchronized(ConfigMessage2.class) {
                                    parser = ConfigMessage2.PARSER;
                                    if(parser == null) {
                                        parser = new DefaultInstanceParser(ConfigMessage2.DEFAULT_INSTANCE);
                                        ConfigMessage2.PARSER = parser;
                                    }
                                }

                                return parser;
                            }

                            return parser;
                        }

                        return ConfigMessage2.DEFAULT_INSTANCE;
                    }

                    return new ConfigMessage2Builder(ConfigMessage2.DEFAULT_INSTANCE);
                }

                return new ConfigMessage2();
            }

            Object[] objects = new Object[]{"", "", ""};
            return new RawMessageInfo(ConfigMessage2.DEFAULT_INSTANCE, "", objects);
        }

        return (byte)1;
    }

    public final int getCode() {
        return this.code_;
    }

    public final Config getConfig() {
        Config config0 = this.config_;
        // Never returns null: an unset config falls back to Config's default instance.
        if(config0 == null) {
            config0 = Config.getDefaultInstance();
        }

        return config0;
    }

    public final void setConfig(Config config) {
        this.config_ = config;
        this.bitField0_ |= 1;
    }
}
