// Stand-in for the Google Mobile Ads SDK's RewardedAdLoadCallback: told how a rewarded load ended
// (here always onAdFailedToLoad with no fill).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
