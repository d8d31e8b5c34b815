/*
 * Message type whose dispatch answers each request kind with one of these: the byte 1, schema info
 * built on the shared default instance, a new empty instance, a reflection wrapper, the default
 * instance itself, or a lazily made parser; other kinds throw. The default instance is created and
 * registered with GeneratedMessage when the class loads.
 */
package unnamed;

public final class HealthSettings extends GeneratedMessage
{
	private ByteString payload = ByteString.EMPTY;

	private int bitField0;
	private boolean enabled;

	private String name = "";

	private ItemList items = EmptyItems.EMPTY;

	private static volatile MessageParser2 parser;
	private static final HealthSettings DEFAULT_INSTANCE = new HealthSettings();

	static {GeneratedMessage.register(HealthSettings.class, DEFAULT_INSTANCE);}

	@Override
	public final Object dispatch(final int mode, final GeneratedMessage fallback) {
	    switch (ListUtils.kind(mode)) {
	        case 0: return Byte.valueOf((byte)1);
	        case 2: {
	            Object[] objects = {"", "", "", "", ""};
	            return new RawMessageInfo(HealthSettings.DEFAULT_INSTANCE, "", objects);
	        }
	        case 3: return new HealthSettings();
	        case 4: return new ReflectionMessage(HealthSettings.DEFAULT_INSTANCE);
	        case 5: return HealthSettings.DEFAULT_INSTANCE;
	        case 6: {
	        	// Double-checked locking on the volatile field builds one parser per class; the
	        	// second read inside the lock stops a racing thread from creating another.
	        	MessageParser2 local = HealthSettings.parser;
	        	if (local == null) {
		            synchronized(HealthSettings.class) {
		                local = HealthSettings.parser;
		                if (local == null) {
		                    local = new DefaultInstanceParser(HealthSettings.DEFAULT_INSTANCE);
		                    HealthSettings.parser = local;
		                }
		            }
	        	}
	        	return local;
	        }
	        default:
	        	throw null;
	    }
	}
}
