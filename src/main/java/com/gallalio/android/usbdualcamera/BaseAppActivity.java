/*
 * Base activity holding the Mobile Ads state that subclasses share: a one-time initialisation
 * flag, the loaded rewarded and interstitial ads, and a Handler with two timeout tasks. loadAds
 * initialises the SDK once, requests an interstitial and, depending on a Play-services check, a
 * rewarded ad, then calls onAdsInitialized. createBannerAd builds an adaptive banner only after
 * initialisation and while ads are not disabled. onDestroy cancels both pending timeouts, destroys
 * banners in the ad container and drops the ad references; the load callbacks are handed this
 * activity.
 */
package com.gallalio.android.usbdualcamera;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AdTimeoutTask;
import unnamed.InterstitialLoadCallback;
import unnamed.RewardedLoadCallback;

public abstract class BaseAppActivity extends AppCompatActivity {

    /**
     * Static, so the setting is shared by every activity built on this class.
     */
    public static boolean adsDisabled = false;
    public static long lastAdTime = 0L;

    public final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    public RewardedAd rewardedAd;
    public InterstitialAd interstitialAd;
    public Handler handler;

    /**
     * Two separate task objects, so each timeout can be cancelled on its own with removeCallbacks.
     */
    public final AdTimeoutTask interstitialTimeout = new AdTimeoutTask(this, 0);
    public final AdTimeoutTask rewardedTimeout = new AdTimeoutTask(this, 1);

    public abstract void onAdsInitialized();
    public abstract void onAdsRefresh();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is bound to the thread running onCreate; methods that use it check for null
        // in case they run before this.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeouts are removed first so none runs against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacks(interstitialTimeout);
            handler.removeCallbacks(rewardedTimeout);
        }
        destroyAdViews();
        interstitialAd = null;
        rewardedAd = null;
    }

    public final void destroyAdViews() {
        ViewGroup adContainer = findViewById(R.id.adcontainer);
        if (adContainer != null) {
            int childCount = adContainer.getChildCount();
            if (childCount > 0) {
                // AdViews are collected before the container is cleared and destroyed afterwards,
                // since removing children while looping by index would shift the indices.
                ArrayList<AdView> adsToDestroy = new ArrayList<>();
                for (int i = 0; i < childCount; i++) {
                    View child = adContainer.getChildAt(i);
                    if (child instanceof AdView) {
                        adsToDestroy.add((AdView) child);
                    }
                }
                adContainer.removeAllViews();
                for (AdView ad : adsToDestroy) {
                    ad.destroy();
                }
                adsToDestroy.clear();
            }
        }
    }

    public final AdView createBannerAd() {
        // Any existing banner is destroyed first; the returned AdView is not attached, so the
        // caller must add it. Returns null when ads are not initialised, are disabled, or building
        // throws.
        destroyAdViews();
        if (adsInitialized.get() && !adsDisabled) {
            try {
                AdView adView = new AdView(getApplicationContext());
                adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                // Adaptive banners take the width in dp, e.g. 1080 px at density 2.75 gives 392.
                int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth);
                adView.setAdSize(adSize);
                final Bundle extras = new Bundle();
                // The network extras ask for a collapsible banner anchored at the top.
                extras.putString("collapsible", "top");
                AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                adView.loadAd(adRequest);
                return adView;
            } catch (Exception ignored) {}
        }
        return null;
    }

    public final void loadAds() {
        // getAndSet makes every call after the first a no-op, even when the first initialisation
        // has not finished.
        if (adsInitialized.getAndSet(true)) return;
        MobileAds.initialize(getApplicationContext());
        loadInterstitialAd();
        // The rewarded ad is requested only when the Play-services check returns nonzero.
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(getApplicationContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) != 0) {
            loadRewardedAd();
        }
        // Called once the requests are issued, not when they finish loading.
        onAdsInitialized();
    }

    public final void loadInterstitialAd() {
        try {
            if (handler != null) {
                // The old timeout is cancelled and the previous ad cleared before a new request,
                // so a late timeout cannot act on the new load.
                handler.removeCallbacks(interstitialTimeout);
            }
            interstitialAd = null;
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getApplicationContext(), "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialLoadCallback(this));
        } catch (Exception ignored) {}
    }

    public final void loadRewardedAd() {
        try {
            if (handler != null) {
                handler.removeCallbacks(rewardedTimeout);
            }
            rewardedAd = null;
            // Unlike the interstitial request, the rewarded request is skipped while ads are
            // disabled.
            if (!adsDisabled) {
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedAd.load(getApplicationContext(), "YOUR_REWARDED_AD_UNIT_ID", adRequest, new RewardedLoadCallback(this));
            }
        } catch (Exception ignored) {}
    }
}
