/*
 * Message class holding an optional Config, an int version and two byte payloads. Static parsing,
 * builder creation and default-instance access all go through one DEFAULT_INSTANCE that is
 * registered when the class loads. dynamicMethod answers the runtime's requests by index, and bit
 * 0x1 of bitField0 records that a config was set.
 */
package unnamed;

public final class SettingsMessage2 extends GeneratedMessage {

	private static final SettingsMessage2 DEFAULT_INSTANCE;


	private static volatile MessageParser2 PARSER;
	private Config config;
	private int version;
	private ByteString payload = ByteString.EMPTY;
	private ByteString secondaryPayload = ByteString.EMPTY;
	private int bitField0;

	static {
		final SettingsMessage2 defaultInstance = new SettingsMessage2();
		DEFAULT_INSTANCE = defaultInstance;
		GeneratedMessage.registerDefaultInstance(SettingsMessage2.class, defaultInstance);
	}

	public static SettingsMessage2 parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) {
		return (SettingsMessage2) GeneratedMessage.parsePartialFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
	}

	public final int getVersion() {
		return this.version;
	}

	/**
	 * Never returns null: when no config is set, it returns Config.getDefaultInstance().
	 */
	public final Config getConfig() {
		final Config config = this.config;
		Config config2;
		if (config == null) {
			config2 = Config.getDefaultInstance();
		} else {
			config2 = config;
		}
		return config2;
	}

	public final ByteString getPayload() {
		return this.payload;
	}

	public final ByteString getSecondaryPayload() {
		return this.secondaryPayload;
	}

	public final void setConfig(final Config config) {
		this.config = config;
		// Bit 0x1 marks the config field as present.
		this.bitField0 |= 0x1;
	}

	public final void setPayload(final ByteString payload) {
		// getClass() throws NullPointerException on null, so the payload never becomes null.
		payload.getClass();
		this.payload = payload;
	}

	public final void setSecondaryPayload(final ByteArrayChunk secondaryPayload) {
		// Same null guard as setPayload; a ByteArrayChunk is stored directly in the ByteString
		// field.
		secondaryPayload.getClass();
		this.secondaryPayload = secondaryPayload;
	}

	public static Builder newBuilder() {
		return (Builder) DEFAULT_INSTANCE.newBuilderForType();
	}

	public static SettingsMessage2 getDefaultInstance() {
		return SettingsMessage2.DEFAULT_INSTANCE;
	}

	public static MessageParser2 parser() {
		return SettingsMessage2.DEFAULT_INSTANCE.getParserForType();
	}

	@Override
	public final Object dynamicMethod(final int n, GeneratedMessage message) {
		// The index comes from ListUtils.methodIndex: 0 yields byte 1, 2 the field info, 3 a fresh
		// empty instance, 4 a Builder, 5 the default instance and 6 the shared parser. Index 1 and
		// any other value reach throw null, which raises NullPointerException.
		final int n2 = ListUtils.methodIndex(n);
		if (n2 != 0) {
			if (n2 != 2) {
				if (n2 != 3) {
					if (n2 != 4) {
						if (n2 != 5) {
							if (n2 != 6) {
								throw null;
							}
							final MessageParser2 parser = SettingsMessage2.PARSER;
							MessageParser2 parser2;
							// Double-checked locking: the volatile PARSER is read once without the
							// lock and again inside it, so only one DefaultInstanceParser is ever
							// stored.
							if ((parser2 = parser) == null) {
								synchronized (SettingsMessage2.class) {
									parser2 = SettingsMessage2.PARSER;
									if (parser2 == null) {
										parser2 = new DefaultInstanceParser(DEFAULT_INSTANCE);
										SettingsMessage2.PARSER = parser2;
									}
								}
							}
							return parser2;
						} else {
							return SettingsMessage2.DEFAULT_INSTANCE;
						}
					} else {
						return new Builder(SettingsMessage2.DEFAULT_INSTANCE);
					}
				} else {
					return new SettingsMessage2();
				}
			} else {


				// The five-entry array and the string are passed to RawMessageInfo together with
				// the default instance.
				final Object[] array = new Object[5];
				array[0] = "";
				array[1] = "";
				array[2] = "";
				array[3] = "";
				array[4] = "";


				final SettingsMessage2 defaultInstance = SettingsMessage2.DEFAULT_INSTANCE;
				return new RawMessageInfo(defaultInstance, "", array);
			}
		} else {
			return (byte) 1;
		}
	}
}
