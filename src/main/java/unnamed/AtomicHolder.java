/*
 * Holds two process-wide AtomicReference slots, created once at class initialization and null
 * until something sets them.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AtomicHolder {
	public static final AtomicReference primaryRef;
	public static final AtomicReference secondaryRef;

	static {
		primaryRef = new AtomicReference();
		secondaryRef = new AtomicReference();
		new AtomicBoolean();
	}

}
