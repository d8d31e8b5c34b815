/*
 * Keeps a list of saved live-push stream targets in the private "pref" preferences as one JSON
 * array string, and lets the user browse, search, edit, duplicate and delete them. onCreate reads
 * that array through loadSavedArray and parseEntries into urlList, which backs the list adapter.
 * SettingsActivity also uses these static helpers, so the JSON keys they read and write must stay
 * in step. saveEntry puts a new target at the front unless its built URL is already stored.
 * Editing goes through showEditor, which fills a LiveUrlEditorView dialog; a scan started from
 * that dialog comes back through onActivityResult into the field held by pendingEditorRef.
 */
package com.gallalio.android.usbdualcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.Other.AppEdgeToEdgeActivity;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.ContextMenuHandler;
import unnamed.BackPressCallback;
import unnamed.ClickHandler;
import unnamed.DialogCancelListener;
import unnamed.DialogClickHandler;
import unnamed.ItemClickHandler;
import unnamed.LayoutChangeCallback;
import unnamed.MenuClickListener;
import unnamed.PositiveClickListener;
import unnamed.ScrollHandler;
import unnamed.SearchQueryListener;
import unnamed.StreamConfig;
import unnamed.UrlListAdapter;

public final class LivePushListActivity extends AppEdgeToEdgeActivity {

    /**
     * Built in onCreate. Context-menu and editor positions index its items list, not urlList
     * directly.
     */
    public UrlListAdapter adapter;
    /**
     * Entries parsed from the saved JSON. onCreate clears and refills it before the adapter is
     * built around it.
     */
    public final ArrayList urlList = new ArrayList<>();

    public static final int INITIAL_STATE = 0;
    public int lastPosition;
    /**
     * Weak handle to the editor text field that onActivityResult fills with scanned text. Because
     * it is weak, it does not keep a closed dialog's views alive.
     */
    public WeakReference pendingEditorRef;
    public Menu optionsMenu;
    public SearchView searchView;
    /**
     * One listener instance kept for the activity's life and attached as the query listener each
     * time the options menu is created.
     */
    public final LayoutChangeCallback searchListener = new LayoutChangeCallback(10, this);

    /**
     * Never returns null: if the stored text is missing or cannot be parsed as a JSON array, a new
     * empty array comes back instead.
     */
    public static JSONArray loadSavedArray(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String jsonStr = pref.getString("pref_tmp_addr_list", "");
        try {
            return new JSONArray(jsonStr);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void saveArray(Context context, JSONArray array) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_tmp_addr_list", array.toString());
        // commit writes synchronously, so a loadSavedArray right after this sees the new list; its
        // boolean result is not checked.
        editor.commit();
    }

    /**
     * Missing keys get fixed defaults: -1 for latency, max bandwidth, overhead and key length, 0
     * for loss TTL, and empty strings for text fields. These match what
     * LiveUrlEditorView.buildEntry writes for blank fields, so a blank option comes back unchanged
     * after a save and reload.
     */
    public static ArrayList parseEntries(JSONArray array) {
        ArrayList result = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                StreamConfig entry = new StreamConfig();
                entry.title = obj.optString("title", "");
                entry.url = obj.optString("rtmp_url", "");
                entry.server = obj.optString("rtmp_server", "");
                entry.streamKey = obj.optString("rtmp_stream_key", "");

                entry.srtMode = obj.optString("srt_mode_key", "");
                entry.srtLatency = obj.optLong("srt_latency_key", -1);
                entry.srtLossMaxTtl = obj.optInt("srt_lossmaxttl_key", 0);
                entry.srtMaxBw = obj.optLong("srt_maxbw_key", -1);
                entry.srtOverheadBw = obj.optInt("srt_oheadbw_key", -1);
                entry.srtPbKeyLen = obj.optInt("srt_pbkeylen_key", -1);
                entry.srtPassphrase = obj.optString("srt_passphrase_key", "");
                result.add(entry);
            }
        } catch (JSONException e) {
            // Ignore
        }
        // If any element is not a JSON object, parsing stops there and only the entries before it
        // are returned.
        return result;
    }

    /**
     * Adds entry to the saved list unless its server is empty, the URL built from it fails
     * AppUtils.isStreamingUrl, or an identical rtmp_url is already stored. The stored record keeps
     * the built URL next to the server and stream key, under the same keys parseEntries reads.
     */
    public static void saveEntry(Context context, StreamConfig entry) {
        if (TextUtils.isEmpty(entry.server)) return;
        String url = AppUtils.buildStreamUrl(entry);
        if (!AppUtils.isStreamingUrl(url)) return;

        // Skip URLs that are already stored
        JSONArray array = loadSavedArray(context);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                String oldUrl = obj.optString("rtmp_url", "");
                if (url.equals(oldUrl)) {
                    return;
                }
            } catch (Exception e) {
                // An unreadable stored element aborts the whole save, so nothing is written.
                e.printStackTrace();
                return;
            }
        }

        try {
            String title;
            // A URL that java.net.URI rejects throws here, and the outer catch drops the save.
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme != null) {
                scheme = scheme.toUpperCase();
            }
            int port = uri.getPort();
            String domain = uri.getHost() + ((port > 0) ? (":" + port) : "");
            String defName = scheme + " - " + domain;
            if (TextUtils.isEmpty(defName)) return;

            // A title the user gave wins; the scheme-and-host name is only the fallback.
            if (!TextUtils.isEmpty(entry.title)) {
                title = entry.title;
            } else {
                title = defName;
            }

            JSONObject newObj = new JSONObject();
            newObj.put("title", title);
            newObj.put("rtmp_url", url);
            newObj.put("rtmp_server", entry.server);
            newObj.put("rtmp_stream_key", entry.streamKey);

            newObj.put("srt_mode_key", entry.srtMode);
            newObj.put("srt_latency_key", entry.srtLatency);
            newObj.put("srt_lossmaxttl_key", entry.srtLossMaxTtl);
            newObj.put("srt_maxbw_key", entry.srtMaxBw);
            newObj.put("srt_oheadbw_key", entry.srtOverheadBw);
            newObj.put("srt_pbkeylen_key", entry.srtPbKeyLen);
            newObj.put("srt_passphrase_key", entry.srtPassphrase);

            // The new entry goes first, followed by the existing ones
            JSONArray newArray = new JSONArray();
            newArray.put(newObj);

            int n = array.length();
            for (int i = 0; i < n; i++) {
                try {
                    newArray.put(array.getJSONObject(i));
                } catch (Exception e) {
                    // ignore
                }
            }

            saveArray(context, newArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. Its EXTRA_TEXT, or the scanner's SCAN_RESULT, replaces
        // the text of the editor field held by pendingEditorRef. Nothing happens if that field is
        // gone or the text is empty.
        if (resultCode != RESULT_OK) return;
        if (data == null) return;
        if (requestCode == 1) {
            String code = data.getStringExtra(Intent.EXTRA_TEXT);
            if (TextUtils.isEmpty(code)) code = data.getStringExtra("SCAN_RESULT");
            if (!TextUtils.isEmpty(code)) {
                EditText editor = (EditText) AppUtils.getReferent(pendingEditorRef);
                if (editor != null) {
                    editor.setText(code);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info comes from the list view's context menu. Without it there is no row
        // position to act on, so the item is reported as unhandled.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) return false;

        switch (item.getItemId()) {
            case R.id.item_del:
                // Delete asks for confirmation first. The positive button hands the entry and its
                // menu info to MenuClickListener, while cancel only closes the dialog.
                StreamConfig entry = (StreamConfig) adapter.items.get(info.position);
                if (entry == null) return true;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setMessage(getString(R.string.del_prompt, entry.title))
                        .setPositiveButton(R.string.delete, new MenuClickListener(1, this, entry, info))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            case R.id.item_edit:
                // Edit and duplicate open the same editor, prefilled from this row; only the isDup
                // flag differs.
                showEditor(info.position, false);
                return true;
            case R.id.item_dup:
                showEditor(info.position, true);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtmp_mgr);
        final ActionBar t = getSupportActionBar();
        if (t != null) {
            t.setDisplayHomeAsUpEnabled(true);
        }
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        JSONArray array = loadSavedArray(this);
        urlList.clear();
        urlList.addAll(parseEntries(array));

        // The adapter receives the list together with the URLs that
        // SettingsActivity.loadLivePushUrls returns: the saved set, or else the first saved
        // entry's URL.
        adapter = new UrlListAdapter(this, urlList, SettingsActivity.loadLivePushUrls(this));

        FloatingActionButton fabAdd = findViewById(R.id.floating_action_add);
        fabAdd.setOnClickListener(new ClickHandler(this, 0));

        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickHandler(1, this));
        listView.setOnCreateContextMenuListener(new ContextMenuHandler(this));
        listView.setOnScrollListener(new ScrollHandler(this, fabAdd));

        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        // Added to the activity's dispatcher, so it is offered back presses before the default
        // handling.
        BackPressCallback cb2 = new BackPressCallback(this, 1);
        dispatcher.addCallback(cb2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rtmp_mgr, menu);
        // The search view is read back from the inflated item, so menu_rtmp_mgr must give
        // item_search an action view or the next line fails.
        searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
        searchView.setOnCloseListener(new SearchQueryListener(7, this));
        searchView.setOnSearchClickListener(new ClickHandler(this, 1));
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar simply finishes. Every other item returns false, so no handling is
        // claimed here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Opens a modal editor dialog for the row at id. An id outside the adapter's items, for
     * example -1, gives a blank editor with default options. With isDup false the dialog is titled
     * Edit and hasIdx is true; with isDup true it is titled Add and hasIdx is false. Both values
     * go to the positive-button handler together with id.
     */
    public final void showEditor(int id, boolean isDup) {
        final LiveUrlEditorView alertView = new LiveUrlEditorView(this);
        boolean hasIdx = !isDup;

        if (id >= 0 && id < adapter.items.size()) {
            StreamConfig entry = (StreamConfig) adapter.items.get(id);
            if (entry != null) {
                alertView.titleEdit.setText(entry.title);
                alertView.serverEdit.setText(entry.server);
                alertView.streamKeyEdit.setText(entry.streamKey);

                // An unknown or empty mode leaves the spinner at the caller position chosen in
                // initViews.
                if ("caller".equals(entry.srtMode)) {
                    alertView.modeSpinner.setSelection(0);
                } else if ("listener".equals(entry.srtMode)) {
                    alertView.modeSpinner.setSelection(1);
                } else if ("rendezvous".equals(entry.srtMode)) {
                    alertView.modeSpinner.setSelection(2);
                }

                // Non-positive values, including the -1 default, show as a blank field. buildEntry
                // turns a blank field back into the default, so the round trip keeps the stored
                // value.
                long latency = entry.srtLatency;
                if (latency > 0) {
                    alertView.latencyEdit.setText(Long.toString(latency));
                } else {
                    alertView.latencyEdit.setText("");
                }

                int lossmaxttl = entry.srtLossMaxTtl;
                if (lossmaxttl > 0) {
                    alertView.lossMaxTtlEdit.setText(Integer.toString(lossmaxttl));
                } else {
                    alertView.lossMaxTtlEdit.setText("");
                }

                long maxbw = entry.srtMaxBw;
                if (maxbw > 0) {
                    alertView.maxBandwidthEdit.setText(Long.toString(maxbw));
                } else {
                    alertView.maxBandwidthEdit.setText("");
                }

                int oheadbw = entry.srtOverheadBw;
                if (oheadbw > 0) {
                    alertView.overheadBandwidthEdit.setText(Integer.toString(oheadbw));
                } else {
                    alertView.overheadBandwidthEdit.setText("");
                }

                int pbkeylen = entry.srtPbKeyLen;
                // Spinner positions follow PBKEYLEN_VALUES: 24 is position 1, 32 is position 2,
                // and anything else, including -1, selects position 0.
                if (pbkeylen == 24) {
                    alertView.pbkeylenSpinner.setSelection(1);
                } else if (pbkeylen == 32) {
                    alertView.pbkeylenSpinner.setSelection(2);
                } else {
                    alertView.pbkeylenSpinner.setSelection(0);
                }

                alertView.passphraseEdit.setText(entry.srtPassphrase);

                // Only for SRT servers, the extra-options box starts checked when any option
                // differs from its default, for example latency 120 or a non-empty passphrase.
                if (AppUtils.isSrtUrl(entry.server)) {
                    boolean setCheckbox = false;
                    if (alertView.modeSpinner.getSelectedItemPosition() != 0 || entry.srtLatency > 0 || entry.srtLossMaxTtl > 0 || entry.srtMaxBw > 0 || entry.srtOverheadBw > 0 || (entry.srtPbKeyLen == 24 || entry.srtPbKeyLen == 32) || !TextUtils.isEmpty(entry.srtPassphrase)) {
                        setCheckbox = true;
                    }

                    alertView.moreOptionsCheckBox.setChecked(setCheckbox);
                }
            }
        }

        int textId;
        if (isDup) {
            textId = R.string.add;
        } else {
            textId = R.string.edit;
        }
        // Back or an outside tap cannot dismiss the dialog; it closes only through its buttons.
        // The neutral scan button is given the editor view.
        new AlertDialog.Builder(this)
                .setTitle(textId)
                .setView(alertView)
                .setCancelable(false)
                .setPositiveButton(textId, new PositiveClickListener(this, alertView, hasIdx, id))
                .setNegativeButton(android.R.string.cancel, new DialogClickHandler(3, this))
                .setNeutralButton(R.string.scan, new DialogCancelListener(this, 1, alertView))
                .create()
                .show();

        // Pins the screen to its current orientation while the dialog is up.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
