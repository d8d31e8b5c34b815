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

import java.util.List;

/**
 * The push destinations of MainActivity's push dialog: each saved URL, marked when it is being
 * pushed to now. notifyDataSetChanged reloads the saved URLs, so an added destination shows.
 */
public final class UrlListAdapter extends BaseAdapter {
    public final Context context;
    public final List<String> urls;
    public final List activeUrls;

    public UrlListAdapter(Context context, List<String> urls, List activeUrls) {
        this.context = context;
        this.urls = urls;
        this.activeUrls = activeUrls;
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
        urls.clear();
        urls.addAll(loadUrls(context));
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public String getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.dialog_device_list, parent, false);
        String url = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(url);
        TextView state = view.findViewById(android.R.id.text2);
        state.setText(R.string.rtmp_pushing);
        state.setVisibility(activeUrls != null && activeUrls.contains(url) ? View.VISIBLE : View.GONE);
        return view;
    }
}
