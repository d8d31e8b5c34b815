/*
 * Binder stub that receives native-ad callbacks under the INativeCallback descriptor and forwards
 * them to a listener kept in a shared holder. onTransact decodes transaction codes 1 to 3 from the
 * incoming parcel, calls ParcelUtils.enforceNoDataAvail on it, calls the matching method and
 * writes a no-exception reply. Any other code returns false. A loaded mapper is stored in the
 * mapper holder before the listener hears of the load, so the listener can read it from there.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;

public final class NativeAdCallbackStub extends BinderBase implements AdClientInterface {
    public final NativeAdMapperHolder adMapperHolder;
    public final NativeAdRequestHolder listenerHolder;

    public NativeAdCallbackStub(final NativeAdMapperHolder adMapperHolder, final NativeAdRequestHolder listenerHolder) {
        super("com.google.android.gms.ads.internal.mediation.client.rtb.INativeCallback");
        this.adMapperHolder = adMapperHolder;
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final void setAdSize(final zze adSizeParcel) {
        ((NativeAdListener) listenerHolder.listener).onAdSizeChanged(adSizeParcel);
    }

    /**
     * The received string is passed to the listener's onError with code 0 rather than kept as an
     * ad unit id.
     */
    @Override
    public final void setAdUnitId(final String str) {
        ((NativeAdListener) listenerHolder.listener).onError(0, str);
    }

    @Override
    public final void setAdListener(final UnifiedNativeAdMapper unifiedNativeAdMapper) {
        // Stored first so the mapper is already in the holder when onAdLoaded runs.
        adMapperHolder.mapper = unifiedNativeAdMapper;
        ((NativeAdListener) listenerHolder.listener).onAdLoaded();
    }

    @Override
    public final boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2) {
        switch (n) {
            default:
                // Unknown codes return false without touching the reply parcel, leaving the
                // transaction unhandled.
                return false;
            case 1:
                // Code 1: a null binder gives a null mapper. A binder whose local interface is
                // already a UnifiedNativeAdMapper is used directly; otherwise a proxy wraps the
                // remote binder.
                final IBinder strongBinder = parcel.readStrongBinder();
                UnifiedNativeAdMapper mapper;
                if (strongBinder == null) {
                    mapper = null;
                } else {
                    final IInterface queryLocalInterface = strongBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IUnifiedNativeAdMapper");
                    if (queryLocalInterface instanceof UnifiedNativeAdMapper) {
                        mapper = (UnifiedNativeAdMapper) queryLocalInterface;
                    } else {
                        mapper = new UnifiedNativeAdMapperProxy(strongBinder);
                    }
                }
                ParcelUtils.enforceNoDataAvail(parcel);
                this.setAdListener(mapper);
                parcel2.writeNoException();
                return true;
            case 2:
                final String string = parcel.readString();
                ParcelUtils.enforceNoDataAvail(parcel);
                this.setAdUnitId(string);
                parcel2.writeNoException();
                return true;
            case 3:
                // Code 3 reads a zze parcelable through its CREATOR and forwards it as the new ad
                // size.
                final zze adSizeParcel = (zze) ParcelUtils.readParcelable(parcel, zze.CREATOR);
                ParcelUtils.enforceNoDataAvail(parcel);
                this.setAdSize(adSizeParcel);
                parcel2.writeNoException();
                return true;
        }
    }
}
