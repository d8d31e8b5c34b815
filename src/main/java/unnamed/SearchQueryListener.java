package unnamed;

import androidx.appcompat.widget.SearchView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.R;
import com.github.clans.fab.FloatingActionButton;

/**
 * Search close listener, chosen by kind. Kind 7 (LivePushListActivity): the whole list shows
 * again and the add button comes back.
 */
public final class SearchQueryListener implements SearchView.OnCloseListener {
    public final int kind;
    public final Object target;

    public SearchQueryListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onClose() {
        switch (kind) {
            case 7: {
                LivePushListActivity activity = (LivePushListActivity) target;
                activity.adapter.filter("");
                ((FloatingActionButton) activity.findViewById(R.id.floating_action_add)).show(true);
                break;
            }
        }
        // The search view collapses as usual.
        return false;
    }
}
