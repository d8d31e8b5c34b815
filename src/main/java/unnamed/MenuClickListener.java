/*
 * Dialog click handler whose behaviour is chosen by kind, with owner, context and data holding
 * different objects for each kind. Kind 0 shows one of the HTTP server's client lists for the
 * tapped item. Kind 1 deletes a live-push stream entry from preferences, the saved JSON and the
 * visible list. Kind 2 saves an entry built in the URL editor. The untyped fields are cast on each
 * use, so a kind paired with the wrong objects fails with ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.SettingsActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class MenuClickListener implements DialogInterface.OnClickListener {
    /**
     * Kinds 0, 1 and 2 are handled; any other value makes onClick do nothing.
     */
    public final int kind;
    public final Object owner;
    public final Object context;
    public final Object data;

    public MenuClickListener(int kind, Object owner, Object context, Object data) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                if (which == 0) {
                    // data holds the dialog's item labels, indexed by which to title the list;
                    // items 0, 1 and 2 map to the MJPEG, FLV and Opus client sets.
                    CameraHttpServer.showClientList((CameraHttpServer) owner, (Context) context, ((CameraHttpServer) owner).mjpegClients, ((String[]) data)[which]);
                } else if (which == 1) {
                    CameraHttpServer.showClientList((CameraHttpServer) owner, (Context) context, ((CameraHttpServer) owner).flvClients, ((String[]) data)[which]);
                } else if (which == 2) {
                    CameraHttpServer.showClientList((CameraHttpServer) owner, (Context) context, ((CameraHttpServer) owner).opusClients, ((String[]) data)[which]);
                } else if (which == 3) {
                    // The RTSP list is shown only when sessionCount is nonzero; otherwise a toast
                    // reports that there are no clients.
                    if (((CameraHttpServer) owner).sessionCount == 0) {
                        Toast.makeText((Context) context, R.string.no_client, Toast.LENGTH_LONG).show();
                    } else
                        CameraHttpServer.showClientList((CameraHttpServer) owner, (Context) context, ((CameraHttpServer) owner).getRtspClients(), ((String[]) data)[which]);
                }
                break;
            case 1:
                final LivePushListActivity livePushListActivity = (LivePushListActivity) owner;
                final StreamConfig config1 = (StreamConfig) context;
                final String SAVE_DIR_PATH1 = SettingsActivity.SAVE_DIR_PATH;
                String url = AppUtils.buildStreamUrl(config1);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(livePushListActivity);
                Set<String> urls = prefs.getStringSet("live_push_urls", null);
                if (urls != null && urls.contains(url)) {
                    // Copied before removal because SharedPreferences forbids modifying the set
                    // returned by getStringSet.
                    urls = new HashSet<>(urls);
                    urls.remove(url);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putStringSet("live_push_urls", urls);
                    prefsEditor.commit();
                }
                AdapterView.AdapterContextMenuInfo menuInfo1 = (AdapterView.AdapterContextMenuInfo) data;
                // Assumes urlList order matches the saved array. If the config is absent, indexOf
                // gives -1, every entry is kept, and the array is rewritten unchanged.
                int pos1 = livePushListActivity.urlList.indexOf(config1);
                JSONArray arr1 = LivePushListActivity.loadSavedArray(livePushListActivity);
                // On JSONException the list, saved array and adapter stay as they were, but the
                // preference set removal above has already been committed.
                try {
                    JSONArray newArr1 = new JSONArray();
                    for (int i = 0; i < arr1.length(); i++) {
                        if (i != pos1) {
                            newArr1.put(arr1.get(i));
                        }
                    }
                    // The in-memory list is rebuilt from the filtered array rather than edited in
                    // place, so both keep the same order.
                    livePushListActivity.urlList.clear();
                    livePushListActivity.urlList.addAll(LivePushListActivity.parseEntries(newArr1));
                    LivePushListActivity.saveArray(livePushListActivity, newArr1);
                    livePushListActivity.adapter.notifyDataSetChanged();
                } catch (JSONException ignored) {
                }
                break;
            case 2:
                StreamConfig entry = ((LiveUrlEditorView) context).buildEntry();
                // When buildEntry yields null, nothing is saved or refreshed and setDialogShowing
                // is called with false.
                if (entry != null) {
                    AppUtils.setDialogShowing(dialog, true);
                    LivePushListActivity.saveEntry((MainActivity) owner, entry);
                    ((UrlListAdapter) data).notifyDataSetChanged();
                } else {
                    AppUtils.setDialogShowing(dialog, false);
                }
                break;
        }
    }
}
