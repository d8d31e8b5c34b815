package unnamed;

import android.content.DialogInterface;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;

import org.json.JSONArray;

/**
 * The positive button of LivePushListActivity's destination editor. An incomplete entry keeps
 * the dialog open. Otherwise the entry is saved at the front of the list; when editing (hasIdx),
 * the row at position, which indexes the shown rows, is replaced.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final LivePushListActivity activity;
    public final LiveUrlEditorView editorView;
    public final boolean hasIdx;
    public final int position;

    public PositiveClickListener(LivePushListActivity activity, LiveUrlEditorView editorView, boolean hasIdx, int position) {
        this.activity = activity;
        this.editorView = editorView;
        this.hasIdx = hasIdx;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StreamConfig entry = editorView.buildEntry();
        if (entry == null) {
            AppUtils.setDialogShowing(dialog, false);
            return;
        }
        AppUtils.setDialogShowing(dialog, true);
        UrlListAdapter adapter = activity.adapter;
        JSONArray before = LivePushListActivity.loadSavedArray(activity);
        if (hasIdx && position >= 0 && position < adapter.items.size()) {
            // The saved array is in the order of urlList.
            int index = activity.urlList.indexOf(adapter.items.get(position));
            JSONArray rest = new JSONArray();
            for (int i = 0; i < before.length(); i++) {
                if (i != index) rest.put(before.opt(i));
            }
            LivePushListActivity.saveArray(activity, rest);
        }
        LivePushListActivity.saveEntry(activity, entry);
        // An edited entry that saveEntry refused (its URL is already stored) keeps the old row.
        if (LivePushListActivity.loadSavedArray(activity).length() < before.length()) {
            LivePushListActivity.saveArray(activity, before);
        }
        adapter.notifyDataSetChanged();
        // The orientation showEditor locked follows the sensor again.
        activity.setRequestedOrientation(2);
    }
}
