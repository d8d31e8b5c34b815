package unnamed;

import android.widget.AbsListView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.github.clans.fab.FloatingActionButton;

/**
 * The add button of LivePushListActivity gets out of the way while the list scrolls down and
 * comes back when it scrolls up. The first visible row is kept in the activity's lastPosition.
 */
public final class ScrollHandler implements AbsListView.OnScrollListener {
    public final LivePushListActivity activity;
    public final FloatingActionButton fab;

    public ScrollHandler(LivePushListActivity activity, FloatingActionButton fab) {
        this.activity = activity;
        this.fab = fab;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem > activity.lastPosition) {
            if (!fab.isHidden())
                fab.hide(true);
        } else if (firstVisibleItem < activity.lastPosition) {
            if (fab.isHidden())
                fab.show(true);
        }
        activity.lastPosition = firstVisibleItem;
    }
}
