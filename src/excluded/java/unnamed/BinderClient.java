/*
 * Thin client over a binder; it only hands the IBinder and string to its base class.
 */
package unnamed;

import android.os.IBinder;

public final class BinderClient extends BinderInterfaceBase {
    public BinderClient( IBinder iBinder,     String str) {
        super(iBinder, str);
    }
}
