/*
 * Passes the name "storePicture", 8 and false to `ApiCallBase`, and keeps the bridge's activity as
 * it was at construction.
 */
package unnamed;

import android.app.Activity;

import java.util.Map;

public final class StorePictureCall extends ApiCallBase {

    public final Activity activity;

    public StorePictureCall(AdBridge bridge, Map map) {
        super(bridge, "storePicture", 8, false);
        this.activity = bridge.getActivity();
    }
}
