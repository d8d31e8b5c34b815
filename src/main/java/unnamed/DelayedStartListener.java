package unnamed;

import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * A step MainActivity runs once a second after its first start, chosen by kind. Kind 0, posted
 * only where Play services are available: starts the ads once the consent state allows them
 * (loadAds runs at most once per activity, so an earlier start makes this a no-op).
 */
public final class DelayedStartListener implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public DelayedStartListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (!activity.isFinishing() && activity.consentManager != null && activity.consentManager.canRequestAds()) {
                    activity.loadAds();
                }
                break;
        }
    }
}
