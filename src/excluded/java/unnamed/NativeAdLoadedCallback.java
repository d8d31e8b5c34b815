/*
 * Forwards each loaded raw native ad to the app's OnNativeAdLoadedListener, wrapped in a
 * NativeAdWrapper.
 */
package unnamed;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdLoadedCallback extends NativeAdCallbackBase {
    public final NativeAd.OnNativeAdLoadedListener listener;

    public NativeAdLoadedCallback(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
        listener = onNativeAdLoadedListener;
    }

    @Override
    public final void onAdLoaded(NativeAdRaw unifiedNativeAd) {
        // Each load builds a new wrapper, and the listener runs on the thread that calls this.
        this.listener.onNativeAdLoaded(new NativeAdWrapper(unifiedNativeAd));
    }
}
