package unnamed;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.gallalio.android.usbdualcamera.BaseAppActivity;

/**
 * How an interstitial load ended: a loaded ad is kept for the activity to show; a failed load is
 * tried again later (AdTimeoutTask 0).
 */
public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    public final BaseAppActivity activity;

    public InterstitialLoadCallback(BaseAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdLoaded(InterstitialAd ad) {
        activity.interstitialAd = ad;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        activity.interstitialAd = null;
        if (activity.handler != null) {
            activity.handler.postDelayed(activity.interstitialTimeout, AdTimeoutTask.RETRY_DELAY_MS);
        }
    }
}
