/*
 * Ad view variant that hands its view, bridge, request parameters and settings to the base class,
 * and ignores the set passed to createResultSet, building every result set from an empty set.
 */
package unnamed;

import android.view.View;

import java.util.Collections;
import java.util.Set;

public final class AdViewImpl extends AdViewBase {
    public AdViewImpl(final View view, final AdBridge adBridge, final AdRequestParams adRequestParams, final AdSettings adSettings) {
        super(view, adBridge, adRequestParams, adSettings);
    }

    @Override
    public final ResultSet createResultSet(final Set set) {
        return new ResultSet(Collections.EMPTY_SET);
    }
}
