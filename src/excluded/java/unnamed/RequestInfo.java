/*
 * Immutable record of one ad request: its id, ad format, JSON extras and a cacheable flag, plus
 * the version string taken from the version parcel.
 */
package unnamed;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import org.json.JSONObject;

public final class RequestInfo {
    /** The AFMA version */
    public final String afmaVersion;

    public final JSONObject extras;

    public final String requestId;

    public final String adFormat;

    public final boolean cacheable;

    public RequestInfo(
            String requestId,
            VersionInfoParcel versionInfo,
            String adFormat,
            JSONObject extras,
            boolean cacheable) {
        // Only afmaVersion is read from versionInfo, so the parcel must be non-null and is not
        // kept.
        this.afmaVersion = versionInfo.afmaVersion;
        this.extras = extras;
        this.requestId = requestId;
        this.adFormat = adFormat;
        this.cacheable = cacheable;
    }
}
