/*
 * Holds a JS reply proxy boundary object in a public final field, set once by the constructor.
 */
package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class JsReplyProxyWrapper {
    public final JsReplyProxyBoundaryInterface mBoundary;

    public JsReplyProxyWrapper(JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface) {
        this.mBoundary = jsReplyProxyBoundaryInterface;
    }
}
