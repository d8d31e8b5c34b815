// Stand-in for the Google Mobile Ads SDK's LoadAdError: the error a failed ad load reports. The
// real constructor also takes a cause and the response info, which no load here has.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
