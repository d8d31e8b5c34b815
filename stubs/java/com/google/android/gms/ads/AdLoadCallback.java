// Stand-in for the Google Mobile Ads SDK's AdLoadCallback: the base of the load callbacks of full
// screen ads. Here only onAdFailedToLoad is ever called, with a no-fill error.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
