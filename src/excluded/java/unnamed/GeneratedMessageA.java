/*
 * Defines a message type with three private int fields whose dispatch method answers runtime
 * requests by method kind: a fresh instance, a builder seeded with the default instance, schema
 * info, the default instance, a shared parser, or a constant byte. The default instance is built
 * and registered once at class load.
 */
package unnamed;

public final class GeneratedMessageA extends ProtoMessage {
  // Field names are looked up reflectively through the message info
  private int zza;
  private int zzb;
  private int zzc;

  @Override
  public final Object dispatch(int method, ProtoMessage arg1) {
    switch (MethodKinds.ordinal(method)) {
      case 3: {
        return new GeneratedMessageA();
      }
      case 4: {
        return new GeneratedMessageABuilder(DEFAULT_INSTANCE);
      }
      case 2: {
          Object[] objects = new Object[] {
            "",
            "",
            EnumValueVerifier.VERIFIER,
            "",
            EnumValueVerifier.VERIFIER,
          };
        return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objects);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        MessageParser parser = PARSER;
        if (parser == null) {
          // Double-checked locking: the volatile first read skips the lock once a parser exists,
          // and the second read under the class lock stops two threads from each installing one.
          synchronized (GeneratedMessageA.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new InstanceParser(DEFAULT_INSTANCE);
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
    throw null;
  }

  private static final GeneratedMessageA DEFAULT_INSTANCE;
  static {
    GeneratedMessageA defaultInstance = new GeneratedMessageA();
    DEFAULT_INSTANCE = defaultInstance;
    ProtoMessage.registerDefault(GeneratedMessageA.class, defaultInstance);
  }

  private static volatile MessageParser PARSER;
}
