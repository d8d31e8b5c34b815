/*
 * Holds one static atomic integer, starting at zero, shared by every thread that uses it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdCounter {
    public static final AtomicInteger COUNTER = new AtomicInteger();
}
