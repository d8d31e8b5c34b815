/*
 * Hosts the settings screen and a few static helpers shared by other screens. onCreate places
 * MainFragment in the content area, and the Up button steps back through the fragment back stack
 * before closing. loadLivePushUrls returns the configured push URLs, falling back to the first
 * saved stream target. getStorageTarget and getStorageTree choose where recordings go. They use a
 * picked document tree when that option is on and the tree is still accessible, and otherwise a
 * folder on shared storage when the legacy storage rules and the write permission allow it.
 */
package com.gallalio.android.usbdualcamera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;

import unnamed.AppUtils;
import unnamed.StreamConfig;

public final class SettingsActivity extends AppEdgeToEdgeActivity {

    public static final String SAVE_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/USBDualCamera";

    public static final double ASPECT_RATIOS[] = {0.0, 1.7777777910232544, 1.3333333730697632, 1.0, -1.0, -2.0,
            2.3333332538604736, 0.5625, 0.75, 0.4285714328289032};

    /**
     * The saved string set wins when present and is copied into a new list. Without it, the first
     * entry of LivePushListActivity's saved array supplies one built URL. With no saved entries
     * the list is empty, never null.
     */
    public static ArrayList loadLivePushUrls(Context context) {
        Set<String> pref = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("live_push_urls", null);
        if (pref != null) {
            return new ArrayList<>(pref);
        }

        ArrayList result = new ArrayList();
        JSONArray array = LivePushListActivity.loadSavedArray(context);
        ArrayList<StreamConfig> srtEntries = LivePushListActivity.parseEntries(array);
        if (!srtEntries.isEmpty()) {
            result.add(AppUtils.buildStreamUrl(srtEntries.get(0)));
        }

        return result;
    }

    /**
     * Creates the folder on the first call if it is missing and always returns the fixed path
     * string.
     */
    public static String ensureSaveDir() {
        File dirFile = new File(SAVE_DIR_PATH);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return SAVE_DIR_PATH;
    }

    /**
     * Checks in order. First the picked tree, used only when save_to_sdcard is on, access to the
     * URI is still persisted and the tree exists. Then the fixed folder, used only when the app
     * does not target Android 10 or later and holds WRITE_EXTERNAL_STORAGE. Returns null when
     * neither applies, so callers must handle having no target.
     */
    public static DocumentFile getStorageTarget(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("save_to_sdcard", false)) {
            String uriPath = pref.getString("sdcard_path_uri", "");
            if (MainFragment.hasPersistedTreeAccess(context, uriPath)) {
                Uri tree = Uri.parse(uriPath);
                DocumentFile file = DocumentFile.fromTreeUri(context, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)));
                if (file.exists()) {
                    return file;
                }
            }
        }
        if (!AppUtils.targetsAndroid10OrLater(context) && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            File dirFile = new File(SAVE_DIR_PATH);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            return DocumentFile.fromFile(dirFile);
        }
        return null;
    }

    /**
     * The tree picked for save_to_sdcard when getStorageTarget answers it, or its "MD" folder
     * (made when missing) for motion recordings; null when the target is no picked tree.
     */
    public static DocumentFile getStorageTree(Context context, boolean md) {
        final DocumentFile target = getStorageTarget(context);
        // A file-based target from the legacy branch is rejected here; only content URIs, that is
        // picked trees, pass.
        if (target == null || !ContentResolver.SCHEME_CONTENT.equals(target.getUri().getScheme())) {
            return null;
        }
        final DocumentFile folder = md ? target.findFile("MD") : target;
        // With md false, folder is the target itself, so a directory is created only when md is
        // true and no MD child exists.
        return folder != null ? folder : target.createDirectory("MD");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final ActionBar t = getSupportActionBar();
        if (t != null) {
            t.setDisplayHomeAsUpEnabled(true);
            t.show();
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace swaps a fresh MainFragment into the content container.
        transaction.replace(R.id.content, new MainFragment());
        transaction.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager manager = getSupportFragmentManager();
            // With one nested screen on the stack (count 1), Up pops back from it; at count 0 it
            // closes the activity.
            int count = manager.getBackStackEntryCount();
            if ((count) > 0) {
                manager.popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
