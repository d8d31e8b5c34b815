/*
 * Decodes incoming binder transactions for the rewarded-ad load callback interface and hands each
 * to an abstract handler by transaction code. Codes 1 to 3 write a no-exception reply and return
 * true; any other code returns false without writing a reply.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;

public abstract class RewardedAdLoadCallbackStub extends BinderBase implements RewardedAdLoadCallback {
    public RewardedAdLoadCallbackStub() {
        super("com.google.android.gms.ads.internal.rewarded.client.IRewardedAdLoadCallback");
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2) {
        switch (i) {
            case 1:
                zze();
                break;
            case 2:
                int readInt = parcel.readInt();
                // Each case that takes arguments checks the parcel was fully read before calling
                // its handler.
                ParcelUtils.checkFullyRead(parcel);
                zzf(readInt);
                break;
            case 3:
                zze resultParcel = (zze) ParcelUtils.readParcelable(parcel, zze.CREATOR);
                ParcelUtils.checkFullyRead(parcel);
                onParcelReceived(resultParcel);
                break;
            default:
                return false;
        }
        parcel2.writeNoException();
        return true;
    }
}
