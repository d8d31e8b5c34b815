/*
 * Compat insets backed by platform WindowInsets, with one shared instance built from the
 * platform's consumed insets.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class ConsumedWindowInsetsCompat extends WindowInsetsCompatBase {
    public static final WindowInsetsCompat CONSUMED;
    static {
        CONSUMED = WindowInsetsCompat.h(null, WindowInsets.CONSUMED);
    }

    public ConsumedWindowInsetsCompat(WindowInsetsCompat windowInsetsCompat, WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
    }

    /**
     * Attaching a view needs no work here.
     */
    @Override
    public final void onViewAttached(View view) {
    }

    @Override
    public Insets2 getInsets(int n) {
        // Converts the compat type mask n to platform types, queries the wrapped platform insets,
        // and wraps the result.
        return Insets2.fromPlatformInsets(platformInsets.getInsets(InsetsTypeHelper.toPlatformType(n)));
    }
}
