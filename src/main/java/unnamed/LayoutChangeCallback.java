/*
 * Filters the push-destination list by the search text: each change refilters at once, and a
 * submit refilters and takes focus from the search box.
 */
package unnamed;

import androidx.appcompat.widget.SearchView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;

/**
 * Search text listener, chosen by kind. Kind 10 (LivePushListActivity): the list shows the
 * destinations that contain the typed text as it changes.
 */
public final class LayoutChangeCallback implements SearchView.OnQueryTextListener {
    public final int kind;
    public final Object target;

    public LayoutChangeCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        switch (kind) {
            case 10: {
                LivePushListActivity activity = (LivePushListActivity) target;
                activity.adapter.filter(query);
                // Skipped while searchView is null, so a submit still filters.
                if (activity.searchView != null) activity.searchView.clearFocus();
                return true;
            }
        }
        // Returning false for other kinds lets SearchView run its default action.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        switch (kind) {
            case 10:
                ((LivePushListActivity) target).adapter.filter(newText);
                return true;
        }
        return false;
    }
}
