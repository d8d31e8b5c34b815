/*
 * Client-side binder proxy for IAttributionInfo: each getter sends a new request parcel with its
 * transaction code, 2 for text and 3 for the list, reads one value back and recycles the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;

public final class AttributionInfoProxy extends BinderProxy implements IAttributionInfo {
    public AttributionInfoProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.formats.client.IAttributionInfo");
    }

    @Override
    public final String getAttributionText() {
        final Parcel parcel = transact(newParcel(), 2);
        final String value = parcel.readString();
        parcel.recycle();
        return value;
    }

    @Override
    public final ArrayList getAttributionList() {
        final Parcel parcel = transact(newParcel(), 3);
        // List elements are unmarshalled with the shared ParcelUtils class loader.
        final ArrayList value = parcel.readArrayList(ParcelUtils.CLASS_LOADER);
        parcel.recycle();
        return value;
    }
}
