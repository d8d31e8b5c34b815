/*
 * Wraps a remote binder and descriptor, passed unchanged to BinderProxy.
 */
package unnamed;

import android.os.IBinder;

public final class ServiceProxy extends BinderProxy implements ServiceInterface {
    public ServiceProxy(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
