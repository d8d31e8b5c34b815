// Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter: the app names its class only
// to key the AdMob network extras of an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
