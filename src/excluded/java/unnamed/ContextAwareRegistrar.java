/*
 * Final subclass of BaseNetworkReceiver that passes both constructor arguments unchanged to its
 * superclass.
 */
package unnamed;

import com.google.android.gms.ads.internal.util.zzg;

public final class ContextAwareRegistrar extends BaseNetworkReceiver {

    public ContextAwareRegistrar(ManagerBinder binderInstance, zzg trigger) {
        super(binderInstance, trigger);
    }
}
