package unnamed;

public final class ProtoMessage extends MessageBase {
   private static final ProtoMessage defaultInstance;

   static {
      ProtoMessage instance = new ProtoMessage();
      defaultInstance = instance;
      registerDefaultInstance(ProtoMessage.class, instance);
   }

   // Answers the message runtime's numbered requests.
   @Override
   public final Object dispatch(int method) {
      switch (method - 1) {
         case 0:
            return (byte) 1;
         case 1:
         default:
            throw null;
         case 2:
            return new MessageSchemaInfo(defaultInstance, "\u0004\u0000", null);
         case 3:
            return new ProtoMessage();
         case 4:
            return new ProtoParser(defaultInstance);
         case 5:
            return defaultInstance;
      }
   }
}
