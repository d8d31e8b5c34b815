/*
 * Message type with one boolean field; w dispatches on ListUtils.kindOf to return a marker byte, a
 * description over the default instance, a fresh instance, a ConsentFlagsBuilder, the default
 * instance, or a shared parser.
 */
package unnamed;

public final class ConsentFlagsMessage extends t94 {

    public ConsentFlagsMessage() {
    }

    private boolean flag;

    @Override
    public final Object w(int i, t94 object2) {
        Object prototype;
        switch (ListUtils.kindOf(i)) {
            default:
                throw null;
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = new Object[]{""};
                ConsentFlagsMessage info = ConsentFlagsMessage.DEFAULT_INSTANCE;
                prototype = new xa4(info, "", objects);
                return prototype;
            case 3:
                return new ConsentFlagsMessage();
            case 4:
                prototype = new ConsentFlagsBuilder(DEFAULT_INSTANCE);
                return prototype;
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // The parser is built at most once: the volatile read skips locking once it
                // exists, and the recheck under the class lock keeps racing threads from each
                // building one.
                ta4 parser = ConsentFlagsMessage.PARSER;
                if (parser == null) {
                    synchronized (ConsentFlagsMessage.class) {
                        parser = ConsentFlagsMessage.PARSER;
                        if (parser == null) {
                            parser = new s94(ConsentFlagsMessage.DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
        }
    }

    private static final ConsentFlagsMessage DEFAULT_INSTANCE;
    private static volatile ta4 PARSER;

    static {
        // Built and registered with t94.u when the class loads, so cases 2, 4, 5 and 6 have it to
        // refer to.
        final ConsentFlagsMessage message = new ConsentFlagsMessage();
        DEFAULT_INSTANCE = message;
        t94.u(ConsentFlagsMessage.class, message);
    }
}
