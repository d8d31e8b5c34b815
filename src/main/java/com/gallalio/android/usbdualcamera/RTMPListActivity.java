/*
 * Keeps a user list of RTMP addresses (title, server, stream key), stored as one JSON array string
 * in private SharedPreferences, and shows it as a list. The static helpers load, parse, save and
 * prepend entries, so other code can add an address without this screen. addAddress rejects an
 * empty server, an invalid combined URL, or a URL already stored. onCreate loads the stored array
 * into addressList, which AddressAdapter shares, and attaches click, context-menu and scroll
 * listeners. Context items open a title edit dialog or a delete confirmation, and onActivityResult
 * puts a scan result into the EditText held in pendingEditRef.
 */
package com.gallalio.android.usbdualcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.button.d_2;
import com.google.android.material.textfield.p_2;
import androidx.fragment.app.k_2;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ApplySharedPref")
public final class RTMPListActivity extends AppCompatActivity {

    /**
     * These two names locate the whole list, and every helper reads and writes through them, so
     * changing either one hides entries saved earlier.
     */
    private static final String PREF_NAME   = "pref";
    private static final String PREF_KEY    = "pref_tmp_addr_list";
    /**
     * Only results that come back with this request code fill the pending EditText in
     * onActivityResult.
     */
    private static final int    SCAN_CODE   = 1;

    public SearchView   searchView;
    public final d_2 searchListener = new d_2(11, this);

    /**
     * In-memory copy of the stored list, filled in onCreate and handed to the adapter as the same
     * list object.
     */
    public final ArrayList<RtmpEntry> addressList = new ArrayList<>();

    public static final int NO_FLAGS = 0;

    public AddressAdapter adapter;
    public Menu           optionsMenu;

    // 扫码回调时要填入结果的 EditText 弱引用
    public WeakReference<EditText> pendingEditRef;
    public int pendingPosition;

    // ------------------------------------------------------------------
    // 静态辅助：JSON 解析返回结构化列表
    // ------------------------------------------------------------------
    public static ArrayList<RtmpEntry> parseEntries(JSONArray arr){
        // Missing keys become empty strings through optString, so entries never hold null fields.
        // A non-object element throws and ends the loop, so for [object, 5, object] only the first
        // entry is returned.
        ArrayList<RtmpEntry> list = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                RtmpEntry e = new RtmpEntry();
                e.title = o.optString("title", "");
                e.server = o.optString("rtmp_server", "");
                e.streamKey = o.optString("rtmp_stream_key", "");
                list.add(e);
            }
        } catch (JSONException ignored) {}
        return list;
    }

    // ------------------------------------------------------------------
    // 静态辅助：读取 JSON 列表
    // ------------------------------------------------------------------
    public static JSONArray loadAddressArray(android.content.Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default "" makes the JSONArray constructor throw, so a first run or an unreadable
        // value gives an empty array instead of an error.
        String json = sp.getString(PREF_KEY, "");
        try { return new JSONArray(json); }
        catch (JSONException e) { return new JSONArray(); }
    }

    // ------------------------------------------------------------------
    // 静态辅助：写回 JSON 列表
    // ------------------------------------------------------------------
    public static void saveAddressArray(AppCompatActivity host, JSONArray arr){
        SharedPreferences sp = host.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_KEY, arr.toString());
        // commit writes synchronously, so a loadAddressArray call right after it sees the new
        // list. The class-level ApplySharedPref suppression covers this call.
        ed.commit();
    }

    // ------------------------------------------------------------------
    // 静态辅助：添加一条地址（去重）
    // ------------------------------------------------------------------
    public static void addAddress(AppCompatActivity host,
                                  String server,
                                  String streamKey,
                                  String title){
        // The server is required, but the stream key may be empty.
        if (TextUtils.isEmpty(server)) return;

        String fullUrl = UrlUtils.buildUrl(server, streamKey);
        if (!UrlUtils.isValid(fullUrl)) return;

        JSONArray arr = loadAddressArray(host);
        try {
            // 去重
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                // Duplicates are compared on the combined URL, so entries that split the same URL
                // differently between server and key count as equal. A stored entry missing either
                // key makes getString throw, and the add ends in the outer catch without saving.
                String exUrl = UrlUtils.buildUrl(
                        e.getString("rtmp_server"), e.getString("rtmp_stream_key"));
                if (fullUrl.equals(exUrl)) return; // 重复
            }
            // 自动标题
            URI uri  = new URI(fullUrl);
            String scheme = uri.getScheme();
            if (scheme != null) scheme = scheme.toUpperCase();
            int port = uri.getPort();
            // For a URL with scheme rtmp, host h and port 1935 this gives "RTMP - h:1935". When
            // there is no port, getPort returns -1 and the suffix is left out.
            String autoTitle = scheme + " - " + uri.getHost() + (port > 0 ? ":" + port : "");
            if (TextUtils.isEmpty(autoTitle)) return;
            // A title from the caller wins. The generated title is used only when that title is
            // blank.
            if (TextUtils.isEmpty(title)) title = autoTitle;

            JSONObject e = new JSONObject();
            e.put("title",           title);
            e.put("rtmp_server",     server);
            e.put("rtmp_stream_key", streamKey);
            // 插入到最前面
            JSONArray newArr = new JSONArray();
            newArr.put(e);
            for (int i = 0; i < arr.length(); i++) {
                try { newArr.put(arr.getJSONObject(i)); } catch (Exception ignored2) {}
            }
            saveAddressArray(host, newArr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ------------------------------------------------------------------
    // 生命周期
    // ------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtmp_list);

        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);

        // Keeps the keyboard hidden when the screen opens, even though the list has editable
        // dialogs.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 初始化列表
        JSONArray arr = loadAddressArray(this);
        addressList.clear();
        addressList.addAll(parseEntries(arr));
        adapter = new AddressAdapter(this, addressList, null);

        FloatingActionButton fab = findViewById(R.id.actionButton);
        // The same listener class serves the search view at 180 with the int 1 instead of 0.
        fab.setOnClickListener(new RtmpListClickListener(this, 0));

        ListView listView = findViewById(android.R.id.list);
        // The list shows the empty view while the adapter has no items.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new p_2(this, 1));
        listView.setOnCreateContextMenuListener(new AddressContextMenuListener(this));
        listView.setOnScrollListener(new FabScrollListener(this, fab));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rtmp_addr_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.O = searchListener;
        searchView.P = new k_2(14, this);
        searchView.Q = new RtmpListClickListener(this, 1);
        // onBackPressed needs the menu to collapse the search item. It stays null until the menu
        // is created, which the back check guards against.
        optionsMenu = menu;
        return true;
    }

    @Override
    public final void onBackPressed() {
        // When the search view and menu exist and the S flag is false, Back clears the query and
        // collapses the search item instead of leaving. In every other case the activity finishes.
        if (searchView != null && !searchView.S && optionsMenu != null) {
            // 1. 清空输入框文字
            SearchView.SearchAutoComplete queryText = searchView.x;
            queryText.setText("");
            // Moves the cursor to the end of the now-empty text.
            queryText.setSelection(queryText.length());
            if (!TextUtils.isEmpty("")) {
                searchView.o();
            }
            searchView.n();
            // 2. 收起 ActionView
            optionsMenu.findItem(R.id.action_search).collapseActionView();
            return;
        }
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The position indexes adapter.items, not addressList, so edit and delete act on the row
        // as the adapter holds it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();

        if (itemId == R.id.rtmp_action_edit) {
            showEditDialog(info.position);
            return true;
        }
        if (itemId == R.id.rtmp_action_delete) {
            RtmpEntry entry = (RtmpEntry) adapter.items.get(info.position);
            // A null row still consumes the menu event, but no dialog is shown.
            if (entry == null) return true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_delete)
                    .setMessage(getString(R.string.del_confirm_fmt, entry.title))
                    .setPositiveButton(R.string.label_delete, new DialogButtonListener(this, 10, info))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // ------------------------------------------------------------------
    // 编辑地址
    // ------------------------------------------------------------------
    private void showEditDialog(int position){
        RtmpEntry entry = (RtmpEntry) adapter.items.get(position);
        if (entry == null) return;

        float density = getResources().getDisplayMetrics().density;

        ViewGroup group = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Converts a 20 dp side margin to pixels. At a density of 2.0 this is 40 px.
        lp.leftMargin = lp.rightMargin = (int)(20 * density);

        EditText rtmp_edit = new EditText(this);
        rtmp_edit.setText(entry.title);
        rtmp_edit.setSingleLine();
        rtmp_edit.setLayoutParams(lp);
        group.addView(rtmp_edit);

        new AlertDialog.Builder(this)
                .setTitle(R.string.label_edit)
                .setView(group)
                .setPositiveButton(R.string.label_edit, new TitleEditClickListener(this, rtmp_edit, entry, position))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ------------------------------------------------------------------
    // 接收扫码结果
    // ------------------------------------------------------------------
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode != RESULT_OK) return;

        if (requestCode == SCAN_CODE) {
            String scanResult = data.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(scanResult)) {
                if (pendingEditRef != null) {
                    // The field is held weakly, so if the EditText has already been released, the
                    // scan result is dropped.
                    EditText et = pendingEditRef.get();
                    if (et != null) et.setText(scanResult);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
