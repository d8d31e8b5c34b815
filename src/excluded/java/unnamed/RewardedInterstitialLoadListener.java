/*
 * Relays the outcome of a rewarded interstitial ad load to a ControllerHolder. A failure is turned
 * into a value by ControllerHolder.formatLoadError and passed to handleLoadFailure, while a loaded
 * ad goes to handleAdLoaded together with the ad unit id captured at construction.
 */
package unnamed;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import j$.util.Objects;

public final class RewardedInterstitialLoadListener extends RewardedInterstitialAdLoadCallback {

    public final ControllerHolder owner;
    public final String adUnitId;

    public RewardedInterstitialLoadListener(ControllerHolder owner, String adUnitId) {
        this.adUnitId = adUnitId;

        // A null owner fails here with NullPointerException instead of later inside a load
        // callback; adUnitId is not checked and may be null.
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError adError) {
        this.owner.handleLoadFailure(ControllerHolder.formatLoadError(adError));
    }

    @Override
    public final void onAdLoaded(RewardedInterstitialAd ad) {
        this.owner.handleAdLoaded(ad, this.adUnitId);
    }
}
