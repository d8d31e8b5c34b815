/*
 * Binder interface that hands an ad client its listener, its size and its ad unit id.
 */
package unnamed;

import android.os.IInterface;

import com.google.android.gms.ads.internal.client.zze;

public interface AdClientInterface extends IInterface {

    public abstract void setAdListener(AdListenerWrapper listener);

    void setAdSize(zze adSize);

    public abstract void setAdUnitId(String unitId);
}
