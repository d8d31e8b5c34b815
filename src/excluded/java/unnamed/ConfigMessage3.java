/*
 * Holds a message with five fields: three ints, a boolean and a long. The `w` method answers each
 * operation code with one of six things: a byte 1, an `xa4` schema built from the default
 * instance, a new empty instance, a `ReflectionMessage` around the default, the default itself, or
 * a parser created lazily. The static block creates the single default instance and passes it,
 * along with the class, to `t94.u` when the class loads.
 */
package unnamed;

public final class ConfigMessage3 extends t94 {

    // field names are resolved reflectively by the message schema
    private int zza;
    private int zzb;
    private int zzc;
    private boolean zzd;
    private long zze;
    private static final ConfigMessage3 DEFAULT_INSTANCE;
    private static volatile MessageParser2 PARSER;

    static {
        t94.u(ConfigMessage3.class, DEFAULT_INSTANCE = new ConfigMessage3());
    }

    @Override
    public final Object w(int methodToInvoke, t94 patternCookie) {
        switch (OrdinalUtils.ordinalOf(methodToInvoke)) {
            case 0:
                return (byte) 1;
            case 2:
                return new xa4(DEFAULT_INSTANCE, "", new Object[]{"", "", FieldNames.firstVerifier, "", FieldNames.secondVerifier, "", ""});
            case 3:
                return new ConfigMessage3();
            case 4:
                return new ReflectionMessage(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // This uses double-checked locking. The volatile `PARSER` is read once without a
                // lock and is rechecked and set only inside the class lock, so callers racing on
                // the first request all end up with the same parser instance.
                MessageParser2 parser = PARSER;
                if (parser == null) {
                    MessageParser2 parser2;
                    synchronized (ConfigMessage3.class) {
                        parser2 = PARSER;
                        if (parser2 == null) {
                            parser2 = new DefaultInstanceParser(ConfigMessage3.DEFAULT_INSTANCE);
                            PARSER = parser2;
                        }
                    }
                    return parser2;
                }
                return parser;
            default:
                throw null;
        }
    }
}
