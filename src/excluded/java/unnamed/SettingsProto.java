/*
 * Protocol-buffer style message holding a config submessage and an integer version, with one
 * shared default instance registered with GeneratedMessage when the class loads. dynamicMethod is
 * the single entry point for creating instances, builders, schema info and the parser, chosen by
 * the index ListUtils.methodIndex derives from nu.
 */
package unnamed;

public final class SettingsProto extends GeneratedMessage {
  private int bitField;
  private ConfigProto config;
  private int version;

  public ConfigProto getConfig() {
    // An unset config reads as the default ConfigProto, so callers never receive null.
    return config == null ? ConfigProto.getDefaultInstance() : config;
  }

  public int getVersion() {
    return version;
  }

  public final void setConfig(ConfigProto value) {
    config = value;
    // Bit 0 records that config was set explicitly.
    bitField |= 0x00000001;
  }

  public final void setVersion(int value) {
    version = value;
  }

  public static SettingsProtoBuilder newBuilder() {
    return (SettingsProtoBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static SettingsProto getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final SettingsProto DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new SettingsProto();
    GeneratedMessage.registerDefaultInstance(
        SettingsProto.class, DEFAULT_INSTANCE);
  }

  @Override
  public final Object dynamicMethod(
      int nu,
      GeneratedMessage metadataSchema) {
    switch (ListUtils.methodIndex(nu)) {
      case 3: {
        return new SettingsProto();
      }
      case 4: {
        return new SettingsProtoBuilder(SettingsProto.DEFAULT_INSTANCE);
      }
      case 2: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "",
            "",
            "",
          };
          java.lang.String info =
              "";
          return new RawMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        MessageParser2 parser = PARSER;
        // Double-checked locking: the parser is created once on first request, and PARSER is
        // volatile so other threads see a fully built instance.
        if (parser == null) {
          synchronized (SettingsProto.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceParser(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case 0: {
      return Byte.valueOf((byte) 1);
    }
    }
    // Any other index throws a NullPointerException.
    throw null;
  }

  private static volatile MessageParser2 PARSER;
}
