package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.SearchView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;

/**
 * Back handling of the app's activities, chosen by kind. Kind 1 (LivePushListActivity) closes
 * an open search before leaving. Kind 2 (MainActivity) asks before
 * leaving: Yes releases the cameras and exits (ActivityDialogClickListener 8), Background leaves
 * the service running (ActivityDialogClickListener 9).
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final Activity activity;
    public final int kind;

    public BackPressCallback(Activity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (kind) {
            case 1: {
                // LivePushListActivity: an open search closes first, then back leaves the screen.
                LivePushListActivity listActivity = (LivePushListActivity) activity;
                SearchView searchView = listActivity.searchView;
                if (searchView != null && !searchView.isIconified()) {
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                } else {
                    listActivity.finish();
                }
                break;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.showDialog(new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.exit_prompt)
                        .setPositiveButton(android.R.string.yes, new ActivityDialogClickListener(mainActivity, 8))
                        .setNegativeButton(android.R.string.no, null)
                        .setNeutralButton(R.string.background, new ActivityDialogClickListener(mainActivity, 9))
                        .create());
                break;
            }
        }
    }
}
