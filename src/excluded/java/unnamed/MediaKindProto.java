/*
 * Generated protobuf-style message that holds a name string, a byte payload and an integer kind.
 * The static initializer registers DEFAULT_INSTANCE. dynamicMethod serves the runtime's requests
 * by ordinal, returning the default instance, new instances, builders, the message info, or a
 * parser that is created lazily under a class lock. getKind and setKind convert between the stored
 * value and the public kind numbers.
 */
package unnamed;

public final class MediaKindProto extends GeneratedMessage {

    // Field names are read through the message info by name.
    private String zza = "";
    private ByteString zzb = ByteString.EMPTY;

    public static MediaKindProtoBuilder newBuilder() {
        return (MediaKindProtoBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, GeneratedMessage arg) {
        // Ordinals without a case, including 1, reach throw null, which raises
        // NullPointerException.
        switch (ListUtils.ordinal(methodToInvoke)) {
            case 0:
                return (byte) 1;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new MediaKindProto();
            case 4:
                return new MediaKindProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser2 parser2 = PARSER;
                // Double-checked locking: the volatile PARSER is read again under the class lock
                // so that only one parser is installed.
                if (parser2 == null) {
                    synchronized (MediaKindProto.class) {
                        parser2 = PARSER;
                        if (parser2 == null) {
                            parser2 = new DefaultInstanceParser(DEFAULT_INSTANCE);
                            PARSER = parser2;
                        }
                    }
                }
                return parser2;
            default:
                throw null;
        }
    }

    private int zzc;
    private static volatile MessageParser2 PARSER;
    private static final MediaKindProto DEFAULT_INSTANCE = new MediaKindProto();

    static {
        registerDefaultInstance(MediaKindProto.class, DEFAULT_INSTANCE);
    }

    public static MediaKindProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final String getName() {
        return this.zza;
    }

    public final ByteString getPayload() {
        return this.zzb;
    }

    public final void setName(String value) {
        // getClass rejects null with NullPointerException, so name and payload never hold null.
        value.getClass();
        this.zza = value;
    }

    public final void setPayload(ByteString value) {
        value.getClass();
        this.zzb = value;
    }

    public final int getKind() {
        // Stored values 0 to 4 map to kinds 2 to 6 and anything else maps to 1; setKind(4) stores
        // 2, which getKind then returns as 4.
        int kind = this.zzc;
        if (kind == 0) {
            return 2;
        }
        if (kind == 1) {
            return 3;
        }
        if (kind == 2) {
            return 4;
        }
        if (kind != 3) {
            return kind != 4 ? 1 : 6;
        }
        return 5;
    }

    public final void setKind(int value) {
        // Stores value minus 2 with no range check, so setKind(1) stores -1, which getKind reads
        // back as 1.
        this.zzc = value - 2;
    }
}
