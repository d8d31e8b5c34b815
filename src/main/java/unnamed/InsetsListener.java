package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps MainActivity's views clear of the system bars and the display cutout while the window
 * draws edge to edge, chosen by kind: 13 pads the toolbar by the top and side insets; 17 sets the
 * side and bottom insets as margins of a panel below the toolbar (its own padding stays).
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        switch (kind) {
            case 13:
                view.setPadding(bars.left, bars.top, bars.right, view.getPaddingBottom());
                break;
            case 17: {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.leftMargin = bars.left;
                params.rightMargin = bars.right;
                params.bottomMargin = bars.bottom;
                view.setLayoutParams(params);
                break;
            }
        }
        return insets;
    }
}
