package unnamed;

import com.gallalio.android.usbdualcamera.BaseAppActivity;

/**
 * A later retry of an ad load that came back empty, chosen by kind: 0 the interstitial, 1 the
 * rewarded ad.
 */
public final class AdTimeoutTask implements Runnable {
    /** How long a failed load waits before it is tried again. */
    public static final long RETRY_DELAY_MS = 60000L;

    public final BaseAppActivity activity;
    public final int kind;

    public AdTimeoutTask(BaseAppActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        switch (kind) {
            case 0:
                activity.loadInterstitialAd();
                break;
            case 1:
                activity.loadRewardedAd();
                break;
        }
    }
}
