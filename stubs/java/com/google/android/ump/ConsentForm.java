// Stand-in for the UMP consent SDK's ConsentForm: only its dismissal listener, since no form is
// ever required here.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
