/*
 * Generated-style message that registers a shared default instance at class load and answers
 * metadata, instance and wrapper requests through one dispatch method.
 */
package unnamed;

public final class ProtoMessageLite extends MessageBase {
    private static final ProtoMessageLite DEFAULT_INSTANCE;
    private int bitField;
    private SettingsField settings;
    private FieldMap fieldMap;
    private int flags;

    static {
        DEFAULT_INSTANCE = new ProtoMessageLite();
        MessageBase.registerDefaultInstance(ProtoMessageLite.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dispatchMethod(int methodId) {
        // The id is shifted down by one, so ids 1 and 3 to 6 map to cases 0 and 2 to 5; id 2, 0 or
        // 7 and above reaches throw null, a NullPointerException.
        switch (methodId - 1) {
            case 0: {
                return Byte.valueOf((byte) 1);
            }
            case 2: {
                return new MessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", FieldVerifiers.ENUM_VERIFIER, ""});
            }
            case 3: {
                return new ProtoMessageLite();
            }
            case 4: {
                return new ProtoWrapper(DEFAULT_INSTANCE);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
        }
        throw null;
    }
}
