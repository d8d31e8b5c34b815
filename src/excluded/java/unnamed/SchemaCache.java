/*
 * Process-wide cache that builds one MessageSchema per message class on first request and returns
 * that same schema afterwards. On a miss it reads the class's RawMessageInfo from the reflection
 * factory's provider and picks a schema kind from flag bit 2. Two threads that miss together may
 * each build a schema, but putIfAbsent keeps only the first.
 */
package unnamed;

import j$.util.concurrent.ConcurrentHashMap;

public final class SchemaCache {

    public static final SchemaCache INSTANCE = new SchemaCache();

    // schema

    public final ConcurrentHashMap schemaCache = new ConcurrentHashMap<>();
    public final ReflectionFactory reflectionFactory = new ReflectionFactory(1);

    public final MessageSchema getSchema(final Class cls) {

        // look up the schema cache

        Object cached = this.schemaCache.get(cls);
        // A hit skips all schema building.
        if (cached != null)
            return (MessageSchema) cached;

        // create new MessageSchema

        final ReflectionFactory factory = this.reflectionFactory;
        final ExtensionSchema extensionSchema = ExtensionSchemas.DEFAULT_SCHEMA;
        final FieldCodec unknownSchema = UnsafeAccess.unknownFieldSchema;

        if (!GeneratedMessage.class.isAssignableFrom(cls)) {
            int registryFlag = RegistryFlags.value;
        }
        int registryFlag = RegistryFlags.value;

        // info

        final RawMessageInfo messageInfo = ((SchemaProvider) factory.provider).getMessageInfo(cls);

        MessageSchema rawMessageSchema;

        // With bit 2 set the schema is a RawSchema over the default instance; otherwise it is
        // built by Bidi.newSchema.
        boolean includesExtensionRanges = (messageInfo.flags & 2) == 2;

        if (!includesExtensionRanges) {
            int instanceFlag = InstanceFlags.value;
            int listFlag = ListFlags.value;
            FieldCodec unknownFields = UnsafeAccess.unknownFieldSchema;

            // extensions

            ExtensionSchema actualExtensions;

            // When getSyntax() returns 2, no extension schema is passed; any other syntax value
            // gets the default one.
            if (messageInfo.getSyntax() - 1 == 1) {
                actualExtensions = null;
            } else {
                actualExtensions = extensionSchema;
            }
            int mapFlag = MapFlags.value;
            rawMessageSchema = Bidi.newSchema(messageInfo, unknownFields, actualExtensions);
        } else {
            FieldCodec unknownFields = UnsafeAccess.unknownFieldSchema;
            MessageInstance defaultInstance = messageInfo.defaultInstance;
            rawMessageSchema = new RawSchema(unknownFields, defaultInstance);
        }

        // put & return schema

        MessageSchema newSchema = (MessageSchema) this.schemaCache.putIfAbsent(cls, rawMessageSchema);

        if (newSchema != null)
            return newSchema;

        return rawMessageSchema;
    }
}
