/*
 * Binder stub that turns incoming rewarded-callback transactions into load events on the
 * NativeAdListener held by a NativeAdRequestHolder. dispatchTransaction decodes each code and
 * calls onSuccess, onFailure or onError, which forward to onAdLoaded or to the matching
 * onAdFailedToLoad method.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.ads.internal.client.zze;

public final class RewardedCallbackStub extends BinderBase implements RewardedCallback {
    public final NativeAdRequestHolder rewardedCallback;

    public RewardedCallbackStub(RtbAdLoader rtbAdLoader, NativeAdRequestHolder rewardedCallback) {
        super("com.google.android.gms.ads.internal.mediation.client.rtb.IRewardedCallback");
        this.rewardedCallback = rewardedCallback;
    }

    @Override
    public final boolean dispatchTransaction(int what, Parcel data, Parcel reply) {
        // Code 2 carries no data and reports success, code 3 reads a message string and code 4
        // reads an error parcelable; any other code returns false without writing the reply.
        if (what != 2) {
            if (what != 3) {
                if (what != 4) {
                    return false;
                }
                zze error = (zze) ParcelUtils.readParcelable(data, zze.CREATOR);
                ParcelUtils.enforceNoDataAvail(data);
                onError(error);
            } else {
                String string = data.readString();
                ParcelUtils.enforceNoDataAvail(data);
                onFailure(string);
            }
        } else {
            onSuccess();
        }
        // Written for each handled code, after its handler has returned.
        reply.writeNoException();
        return true;
    }

    /**
     * Each handler casts the holder's listener to NativeAdListener, so a listener of another type
     * throws ClassCastException.
     */
    @Override
    public final void onError(zze error) {
        ((NativeAdListener) this.rewardedCallback.listener).onAdFailedToLoadWithError(error);
    }

    @Override
    public final void onSuccess() {
        ((NativeAdListener) this.rewardedCallback.listener).onAdLoaded();
    }

    @Override
    public final void onFailure(String str) {
        ((NativeAdListener) this.rewardedCallback.listener).onAdFailedToLoadWithMessage(0, str);
    }
}
