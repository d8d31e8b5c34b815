package unnamed;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.gallalio.android.usbdualcamera.BaseAppActivity;

/**
 * How a rewarded load ended: a loaded ad is kept and offered to the user (onAdsRefresh); a failed
 * load is tried again later (AdTimeoutTask 1).
 */
public final class RewardedLoadCallback extends RewardedAdLoadCallback {
    public final BaseAppActivity activity;

    public RewardedLoadCallback(BaseAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdLoaded(RewardedAd ad) {
        activity.rewardedAd = ad;
        activity.onAdsRefresh();
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        activity.rewardedAd = null;
        if (activity.handler != null) {
            activity.handler.postDelayed(activity.rewardedTimeout, AdTimeoutTask.RETRY_DELAY_MS);
        }
    }
}
