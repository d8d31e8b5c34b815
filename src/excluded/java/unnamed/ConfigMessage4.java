/*
 * Message type whose w method answers a request kind from ListUtils.kindOf with a marker byte, a
 * description built over the default instance, a new instance, a builder, the shared default
 * instance, or a parser made on first use. The static block creates the default instance and
 * registers it with t94.u when the class loads.
 */
package unnamed;

public final class ConfigMessage4 extends t94 {
    public ConfigMessage4() {
    }

    private int bitField;
    private String name = "";
    private String id = "";
    /**
     * All three list fields start out holding the same wa4.l value.
     */
    private aa4 items = wa4.l;
    private aa4 extras = items;
    private aa4 options = extras;
    private HeaderInfo header;
    private int memoizedHash = -1;
    private String tag = "";

    @Override
    public final Object w(int i, t94 object2) {
        Object prototype;
        switch (ListUtils.kindOf(i)) {
            default:
                throw null;
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = new Object[]{"", "", "", ItemEntry.class, "", ExtraEntry.class, "", "", "", OptionEntry.class, "",
                        ""};
                ConfigMessage4 info = ConfigMessage4.DEFAULT_INSTANCE;
                prototype = new xa4(info, "", objects);
                return prototype;
            case 3:
                return new ConfigMessage4();
            case 4:
                prototype = new ConfigMessage4Builder(DEFAULT_INSTANCE);
                return prototype;
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                ta4 parser = ConfigMessage4.PARSER;
                // Double-checked creation: the volatile PARSER lets the unlocked read see a fully
                // built parser, and the second read under the class lock stops racing threads from
                // each making one.
                if (parser == null) {
                    synchronized (ConfigMessage4.class) {
                        parser = ConfigMessage4.PARSER;
                        if (parser == null) {
                            parser = new s94(ConfigMessage4.DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
        }
    }

    private static final ConfigMessage4 DEFAULT_INSTANCE;
    private static volatile ta4 PARSER;

    static {
        final ConfigMessage4 message = new ConfigMessage4();
        DEFAULT_INSTANCE = message;
        t94.u(ConfigMessage4.class, message);
    }
}
