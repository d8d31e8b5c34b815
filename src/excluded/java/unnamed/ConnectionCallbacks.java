/*
 * Callbacks for a connection opening and closing, and for adding or removing Subscription
 * listeners.
 */
package unnamed;

public interface ConnectionCallbacks {

    public abstract void onOpen();

    public abstract void addListener(Subscription sub);

    public abstract void removeListener(Subscription sub);

    public abstract void onClose();
}
