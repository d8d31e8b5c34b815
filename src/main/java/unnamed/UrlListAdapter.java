package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The push destinations of MainActivity's push dialog: each saved URL, marked when it is being
 * pushed to now. notifyDataSetChanged reloads the saved URLs, so an added destination shows.
 * LivePushListActivity lists its saved entries (StreamConfig) with it, filtered by its search.
 */
public final class UrlListAdapter extends BaseAdapter {
    public final Context context;
    /** All destinations: URL strings (MainActivity) or StreamConfig entries (LivePushListActivity). */
    public final List urls;
    /** The rows shown: the destinations whose label contains the search query. */
    public final ArrayList items = new ArrayList();
    public final List activeUrls;
    public String query = "";

    public UrlListAdapter(Context context, List urls, List activeUrls) {
        this.context = context;
        this.urls = urls;
        this.activeUrls = activeUrls;
        items.addAll(urls);
    }

    /** The URL an entry pushes to. */
    public static String urlOf(Object item) {
        return item instanceof StreamConfig ? AppUtils.buildStreamUrl((StreamConfig) item) : (String) item;
    }

    /** Shows the destinations whose title or URL contains query, ignoring case. */
    public void filter(String query) {
        this.query = query == null ? "" : query;
        String q = this.query.toLowerCase();
        items.clear();
        for (Object item : urls) {
            String label = (item instanceof StreamConfig ? ((StreamConfig) item).title + " " : "") + urlOf(item);
            if (label.toLowerCase().contains(q)) items.add(item);
        }
        super.notifyDataSetChanged();
    }

    /** The saved push destinations' URLs (LivePushListActivity's list), in their saved order. */
    public static java.util.ArrayList<String> loadUrls(Context context) {
        java.util.ArrayList<String> result = new java.util.ArrayList<>();
        JSONArray array = LivePushListActivity.loadSavedArray(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            String url = entry == null ? null : entry.optString("rtmp_url", "");
            if (!TextUtils.isEmpty(url)) result.add(url);
        }
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        ArrayList saved = context instanceof LivePushListActivity
                ? LivePushListActivity.parseEntries(LivePushListActivity.loadSavedArray(context)) : loadUrls(context);
        urls.clear();
        urls.addAll(saved);
        filter(query);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.dialog_device_list, parent, false);
        Object item = getItem(position);
        String url = urlOf(item);
        boolean active = activeUrls != null && activeUrls.contains(url);
        TextView state = view.findViewById(android.R.id.text2);
        if (item instanceof StreamConfig) {
            // A saved entry: its title, and below it the URL, marked while it is being pushed to.
            ((TextView) view.findViewById(android.R.id.text1)).setText(((StreamConfig) item).title);
            state.setText(active ? context.getString(R.string.rtmp_pushing) + ": " + url : url);
            state.setVisibility(View.VISIBLE);
            return view;
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(url);
        state.setText(R.string.rtmp_pushing);
        state.setVisibility(active ? View.VISIBLE : View.GONE);
        return view;
    }
}
