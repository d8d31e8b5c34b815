// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback: told how an interstitial
// load ended (here always onAdFailedToLoad with no fill).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
