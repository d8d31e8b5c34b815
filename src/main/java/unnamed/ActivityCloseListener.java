package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * Close buttons of activities shown as dialogs, chosen by kind: 10 is the Cancel button of
 * VideoOutputOptionsActivity, which finishes with the result left as it is (RESULT_CANCELED);
 * the activity's onDestroy then restores the opening values.
 */
public final class ActivityCloseListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityCloseListener(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 10:
                activity.finish();
                break;
        }
    }
}
