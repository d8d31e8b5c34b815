/*
 * Holds, in final fields set once by the constructor, a request, its JSON payload, a string tag
 * and the listener that goes with them.
 */
package unnamed;

import org.json.JSONObject;

public final class AdResponse {
    public final SignalBuilderInterface listener;
    public final JSONObject json;
    public final RequestInfo request;
    public final String tag;

    public AdResponse(RequestInfo request, JSONObject json, String tag, SignalBuilderInterface listener) {
        this.request = request;
        this.json = json;
        this.tag = tag;
        this.listener = listener;
    }
}
