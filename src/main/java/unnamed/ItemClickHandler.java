/*
 * Handles a tap on a row of the push-destination list by toggling that row's URL in the stored
 * "live_push_urls" set, then reloading the adapter's set of active URLs from settings before the
 * list redraws.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.SettingsActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * List row clicks, chosen by kind. Kind 1 (LivePushListActivity): a tapped destination is added
 * to or taken from the push URLs chosen in settings ("live_push_urls").
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object target;

    public ItemClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 1: {
                LivePushListActivity activity = (LivePushListActivity) target;
                UrlListAdapter adapter = activity.adapter;
                String url = UrlListAdapter.urlOf(adapter.getItem(position));
                // Works on a copy, so the adapter's set only changes after the write; remove
                // returns false when the URL was not chosen, which then adds it, e.g. {a} tapped
                // on b becomes {a, b}, and tapped on a becomes {}.
                Set<String> urls = new HashSet<>(adapter.activeUrls);
                if (!urls.remove(url)) urls.add(url);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // commit writes synchronously, so the reload below reads the new set back.
                prefs.edit().putStringSet("live_push_urls", urls).commit();
                adapter.activeUrls.clear();
                adapter.activeUrls.addAll(SettingsActivity.loadLivePushUrls(activity));
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
