package unnamed;

import android.view.View;
import android.view.WindowInsets;

import com.gallalio.android.common.about.AboutActivity;

/**
 * Pads the about screen's content by the system bars (AboutActivity.applyInsets).
 */
public final class ApplyInsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        AboutActivity.applyInsets(view, insets);
        return insets;
    }
}
