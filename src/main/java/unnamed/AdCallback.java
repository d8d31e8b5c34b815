package unnamed;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * The consent steps before MainActivity's ads: an updated consent state shows the consent form
 * where one is required; once the form is gone, or when the update failed, the ads start if the
 * consent state allows them.
 */
public final class AdCallback implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
        ConsentInformation.OnConsentInfoUpdateFailureListener, ConsentForm.OnConsentFormDismissedListener {
    public final MainActivity activity;

    public AdCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, this);
    }

    @Override
    public final void onConsentInfoUpdateFailure(FormError formError) {
        loadAdsIfAllowed();
    }

    @Override
    public final void onConsentFormDismissed(FormError formError) {
        loadAdsIfAllowed();
    }

    private void loadAdsIfAllowed() {
        if (!activity.isFinishing() && activity.consentManager != null && activity.consentManager.canRequestAds()) {
            activity.loadAds();
        }
    }
}
