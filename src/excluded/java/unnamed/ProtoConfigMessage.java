/*
 * Defines a message type with no fields of its own that registers a default instance when the
 * class loads and answers dynamicMethod requests.
 */
package unnamed;

public final class ProtoConfigMessage extends MessageBase {
    private static final ProtoConfigMessage DEFAULT_INSTANCE = new ProtoConfigMessage();

    static {
        MessageBase.registerDefaultInstance(ProtoConfigMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int i) {
        // The argument is shifted down by one before dispatch. Input 1 returns byte 1, 3 returns
        // schema info, 4 a new instance, 5 a builder and 6 the default instance. Input 2, and
        // anything outside 1 to 6, throws.
        int method = i - 1;
        if (method != 0) {
            if (method != 2) {
                if (method != 3) {
                    if (method != 4) {
                        if (method != 5) {
                            throw null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new ProtoConfigMessageBuilder(DEFAULT_INSTANCE);
                }
                return new ProtoConfigMessage();
            }
            return new RawSchemaInfo(DEFAULT_INSTANCE, "", null);
        }
        return (byte) 1;
    }
}
