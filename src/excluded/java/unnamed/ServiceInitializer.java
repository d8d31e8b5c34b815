/*
 * Binder interface with a single call that receives a client object and a BinderContract.
 */
package unnamed;

import android.os.IInterface;

import com.google.android.gms.ads.internal.client.zzbu;

public interface ServiceInitializer extends IInterface {
    void initialize(zzbu clientObject, BinderContract binderContract);
}
