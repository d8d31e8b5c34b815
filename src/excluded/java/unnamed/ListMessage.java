/*
 * Field-less message type that registers one default instance at class load. A dispatch method
 * serves that instance, fresh instances, builders seeded from it, and schema info.
 */
package unnamed;

public final class ListMessage extends MessageBase {
    private static final ListMessage DEFAULT_INSTANCE;

    static {
        ListMessage defaultInstance = new ListMessage();
        DEFAULT_INSTANCE = defaultInstance;
        MessageBase.registerDefaultInstance(ListMessage.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(int method) {
        // Shifting to a zero-based index maps method 1 to case 0 and method 3 to case 2. Method 2,
        // method 7 and above, and anything below 1 reach the default branch.
        int methodIndex = method - 1;
        switch (methodIndex) {
            case 0 -> {
                return (byte) 1;
            }
            case 2 -> {
                ListMessage defaultInstance = DEFAULT_INSTANCE;
                // The null argument passes no field parameters to the schema info.
                return new MessageInfo(defaultInstance, "", null);
            }
            case 3 -> {
                return new ListMessage();
            }
            case 4 -> {
                return new ListMessageBuilder(DEFAULT_INSTANCE);
            }
            case 5 -> {
                return DEFAULT_INSTANCE;
            }
            default -> {
                throw null;
            }
        }
    }
}
