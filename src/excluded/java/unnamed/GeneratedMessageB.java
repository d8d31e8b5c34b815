/*
 * Defines a message type with three private int fields and one boolean, answering runtime requests
 * by method kind through dispatch: new instance, builder, schema info without verifier entries,
 * default instance, shared parser or constant byte. Its default instance is created and registered
 * when the class loads.
 */
package unnamed;

public final class GeneratedMessageB extends ProtoMessage {
  // Field names are looked up reflectively through the message info
  private int zza;
  private int zzb;
  private int zzc;
  private boolean zzd;

  @Override
  public final Object dispatch(int method, ProtoMessage arg1) {
    switch (MethodKinds.ordinal(method)) {
      case 3: {
        return new GeneratedMessageB();
      }
      case 4: {
        return new GeneratedMessageBBuilder(DEFAULT_INSTANCE);
      }
      case 2: {
          Object[] objects = new Object[] {
            "",
            "",
            "",
            "",
          };
        return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objects);
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
      case 6: {
        MessageParser parser = PARSER;
        if (parser == null) {
          // The first read of the volatile PARSER avoids locking after creation; the re-read under
          // the class lock keeps a single parser when threads race.
          synchronized (GeneratedMessageB.class) {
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
    // Kinds with no case reach throw null, which raises a NullPointerException.
    throw null;
  }

  private static final GeneratedMessageB DEFAULT_INSTANCE;
  static {
    GeneratedMessageB defaultInstance = new GeneratedMessageB();
    DEFAULT_INSTANCE = defaultInstance;
    ProtoMessage.registerDefault(GeneratedMessageB.class, defaultInstance);
  }

  private static volatile MessageParser PARSER;
}
