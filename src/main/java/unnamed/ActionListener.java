package unnamed;

import android.view.View;

import com.gallalio.android.usbdualcamera.BaseAppActivity;

/**
 * Snackbar actions of the ad activities, chosen by kind. Kind 4: "get reward" shows the loaded
 * rewarded ad; its reward (TaggedHolder) turns the ads off for a while.
 */
public final class ActionListener implements View.OnClickListener {
    public final int kind;
    public final BaseAppActivity activity;

    public ActionListener(int kind, BaseAppActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 4:
                if (activity.rewardedAd != null) {
                    // The reward role of TaggedHolder reads only its target.
                    activity.rewardedAd.show(activity, new TaggedHolder(0, activity));
                }
                break;
        }
    }
}
