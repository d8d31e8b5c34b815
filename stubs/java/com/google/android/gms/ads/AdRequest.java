// Stand-in for the Google Mobile Ads SDK's AdRequest: the request with its network extras. No ad
// server answers it here, so every load that takes one ends in ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    final Bundle networkExtras;

    AdRequest(Builder builder) {
        networkExtras = new Bundle(builder.networkExtras);
    }

    public static class Builder {

        final Bundle networkExtras = new Bundle();

        /** Keeps the extras for one mediation adapter, under its class name. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.putBundle(adapterClass.getName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
