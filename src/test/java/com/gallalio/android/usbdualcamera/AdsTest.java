package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.RewardedLoadCallback;

/** Consent and ads through their stand-ins; the reward that hides the ads. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends TestHost {

    @Before
    public void adsOn() {
        BaseAppActivity.adsDisabled = false;
        BaseAppActivity.lastAdTime = 0L;
    }

    /** The consent update succeeds, the ads load and end in "no fill": an empty banner, no interstitial, no rewarded ad; the screen goes on. */
    @Test
    public void consentSucceedsAndAdsEndInNoFill() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = behindTheCheck();
        assertTrue(activity.consentManager.canRequestAds());
        assertTrue(activity.adsInitialized.get());
        assertNull(activity.interstitialAd);
        assertNull(activity.rewardedAd);
        ViewGroup ads = activity.findViewById(R.id.adcontainer);
        assertEquals(1, ads.getChildCount());
        assertEquals(0, ((AdView) ads.getChildAt(0)).getChildCount());
        assertSame(service, activity.cameraService);
    }

    /** A rewarded ad offered in the snackbar and watched to its reward takes the banner away, for five hours. */
    @Test
    public void rewardHidesTheAdsForFiveHours() {
        TestHost.startService();
        MainActivity activity = behindTheCheck();
        new RewardedLoadCallback(activity).onAdLoaded(new WatchedAd());
        shadowOf(Looper.getMainLooper()).idle();
        View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        assertTrue(BaseAppActivity.adsDisabled);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adcontainer)).getChildCount());

        BaseAppActivity.lastAdTime = System.currentTimeMillis() - 18000000L + 60000L;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(BaseAppActivity.adsDisabled);
        BaseAppActivity.lastAdTime = System.currentTimeMillis() - 18000000L - 60000L;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(BaseAppActivity.adsDisabled);
    }

    /**
     * Created as when the signature check passes: the activity is not left finishing, so the consent
     * answer, which comes after onCreate, goes on to the ads.
     */
    private MainActivity behindTheCheck() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf(controller.get()).resetIsFinishing();
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        TestHost.waitFor(() -> activity.cameraService != null && activity.adsInitialized.get(), 2000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A rewarded ad the user watches to the end: the SDK then hands its reward to the listener. */
    private static final class WatchedAd extends RewardedAd {

        @Override
        public void show(Activity activity, OnUserEarnedRewardListener listener) {
            listener.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    return 1;
                }

                @Override
                public String getType() {
                    return "ads_off";
                }
            });
        }
    }
}
