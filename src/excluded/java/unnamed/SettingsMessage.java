/*
 * Message holding an optional nested config, two byte payloads and an int number. Its generic
 * behaviour goes through w, which switches on an ordinal to return the initialized flag, a schema,
 * a new instance, a builder, the shared default instance or a lazily built parser. The static
 * initializer builds DEFAULT_INSTANCE and registers it, and parseFrom, newBuilder and parser all
 * start from that instance.
 */
package unnamed;

public final class SettingsMessage extends
        t94 {
    public SettingsMessage() {
        config = null;
        payload = h94.i;
        extraPayload = h94.i;
    }

    /**
     * Presence bits: setConfig sets bit 0, and nothing shown here clears it.
     */
    private int bitField0;
    private ConfigMessage config;

    public final ConfigMessage getConfig() {
        // A null config reads as ConfigMessage's default instance, so this getter never returns
        // null.
        return config == null ? ConfigMessage.getDefaultInstance() : config;
    }

    public final void setConfig(ConfigMessage value) {
        config = value;
        bitField0 |= 0x00000001;
    }

    private h94 payload;

    public final h94 getPayload() {
        return payload;
    }

    public final void setPayload(ByteArrayChunk payload) {
        // Throws NullPointerException on a null argument before the field is changed.
        payload.getClass();

        this.payload = payload;
    }

    private h94 extraPayload;

    public final h94 getExtraPayload() {
        return extraPayload;
    }

    public final void setExtraPayload(ByteArrayChunk extraPayload) {
        extraPayload.getClass();

        this.extraPayload = extraPayload;
    }

    private int number;

    public final int getNumber() {
        return number;
    }

    /**
     * Always resets number to 0; the argument has no effect.
     */
    public final void clearNumber(int ignore) {
        number = 0;
    }

    public static SettingsMessage parseFrom(h94 data,
                                            n94 extensionRegistry) {
        return (SettingsMessage) m(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static SettingsMessageBuilder newBuilder() {
        return (SettingsMessageBuilder) DEFAULT_INSTANCE.r();
    }

    @Override
    public final Object w(
            int method,
            t94 extensionLite
    ) {
        // Ordinal 1 and any unlisted ordinal fall through to throw null, which raises a
        // NullPointerException.
        switch (DispatchUtils.ordinalOf(method)) {
            case 0:
                byte isInitialized = 1;
                return isInitialized;
            case 2: {
                Object[] objects = new Object[] {
                        "",
                        "",
                        "",
                        "",
                        "",
                };
                String info = "";
                return new RawSchema(DEFAULT_INSTANCE, info, objects);
            }
            case 3:
                return new SettingsMessage();
            case 4:
                return new SettingsMessageBuilder(
                        DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                MessageParser2 parser = PARSER;
                // Double-checked locking: the volatile PARSER lets later calls skip the lock, and
                // the second read inside it keeps two racing threads from each installing a
                // parser.
                if (parser == null) {
                    synchronized (SettingsMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceParser(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
        }
        throw null;
    }

    private static volatile MessageParser2 PARSER;

    private static final SettingsMessage DEFAULT_INSTANCE = new SettingsMessage();

    static {
        // Static initializers run in textual order, so DEFAULT_INSTANCE is already built here;
        // moving this block above its declaration would register null.
        t94.u(
                SettingsMessage.class, DEFAULT_INSTANCE);
    }

    public static SettingsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static MessageParser2 parser() {
        return DEFAULT_INSTANCE.o();
    }
}
