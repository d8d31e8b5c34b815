package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * The two buttons of VideoOverlayActivity, chosen by kind: 0 (OK, labelled Close) finishes with
 * RESULT_OK; 1 (Cancel, hidden) finishes with the result left at RESULT_CANCELED. The overlay
 * settings are stored by the fragment as they are edited, so neither button writes anything.
 */
public final class OverlayButtonListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public OverlayButtonListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            case 1:
                activity.finish();
                break;
        }
    }
}
