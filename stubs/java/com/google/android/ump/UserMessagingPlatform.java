// Stand-in for the UMP consent SDK's UserMessagingPlatform: the consent info update succeeds on
// the main thread and finds consent not required (no form available), so ads may then be
// requested; a form "if required" is dismissed at once without an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private static Info info;

    private UserMessagingPlatform() {
    }

    /** One consent information per application, as the SDK keeps it. */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (info == null || info.app != app) {
            info = new Info(app);
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        new Handler(Looper.getMainLooper()).post(() -> onConsentFormDismissedListener.onConsentFormDismissed(null));
    }

    private static final class Info implements ConsentInformation {

        final Context app;
        private volatile int status = ConsentStatus.UNKNOWN;

        Info(Context app) {
            this.app = app;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
            new Handler(Looper.getMainLooper()).post(() -> {
                status = ConsentStatus.NOT_REQUIRED;
                onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        /** False until an update has found consent not required, as in the SDK. */
        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.NOT_REQUIRED;
        }
    }
}
