// Stand-in for the Google Mobile Ads SDK's MobileAds (com.google.android.gms.ads): no ad service
// is reachable here, so initialization has nothing to set up and completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** The domain of the SDK's own errors. */
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    public static void initialize(Context context) {
    }
}
