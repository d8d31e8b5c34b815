/*
 * Client-side Binder proxy for a mediation interscroller ad. Each call writes the interface token,
 * sends a transaction by code and reads the reply: code 1 for the ad view, code 2 for whether the
 * ad is preloaded.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class MediationInterscrollerAdProxy extends BinderProxy implements MediationInterscrollerAd {
    public MediationInterscrollerAdProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.mediation.client.IMediationInterscrollerAd");
    }

    @Override
    public final BinderContract getAdView() {
        Parcel obtainAndWriteInterfaceToken = obtainAndWriteInterfaceToken();
        Parcel obtainAndWriteInterfaceToken2 = transactAndReadException(obtainAndWriteInterfaceToken, 1);
        return StringUtils.readBinderContract(obtainAndWriteInterfaceToken2);
    }

    @Override
    public final boolean isPreloaded() {
        Parcel obtainAndWriteInterfaceToken = obtainAndWriteInterfaceToken();
        Parcel obtainAndWriteInterfaceToken2 = transactAndReadException(obtainAndWriteInterfaceToken, 2);
        ClassLoader classLoader = ParcelUtils.classLoader;
        // The boolean travels as an int, and any nonzero value reads as true; the reply parcel is
        // recycled after reading.
        boolean a = obtainAndWriteInterfaceToken2.readInt() != 0;
        obtainAndWriteInterfaceToken2.recycle();
        return a;
    }
}
