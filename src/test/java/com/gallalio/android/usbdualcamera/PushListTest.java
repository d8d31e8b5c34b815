/*
 * Exercises the push-destination list activity under Robolectric. Deleting while a search filter
 * is active must remove the entry shown rather than another saved one. The editor's scan button
 * must fill the server field from a scanner result, and saving must then store it. Entries are
 * written through LivePushListActivity.saveEntry before the activity is built. Results are read
 * back with loadSavedArray after the main looper runs queued work.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.StreamConfig;

/** The push destinations' list: delete during a search, and the editor's scan button. */
@RunWith(RobolectricTestRunner.class)
public class PushListTest {

    /**
     * Stores one entry with an empty stream key in the application context, so the list loaded at
     * activity setup already holds it.
     */
    private static void save(String title, String server) {
        StreamConfig entry = new StreamConfig();
        entry.title = title;
        entry.server = server;
        entry.streamKey = "";
        LivePushListActivity.saveEntry(TestHost.app(), entry);
    }

    @Test
    public void deleteDuringSearchRemovesTheEntryShown() {
        // Two entries whose servers differ by scheme, so the query "srt" below matches only
        // "second".
        save("second", "srt://127.0.0.1:9000");
        save("first", "rtmp://127.0.0.1/live/key");
        ActivityController<LivePushListActivity> controller = Robolectric.buildActivity(LivePushListActivity.class).setup();
        LivePushListActivity activity = controller.get();
        // Drives the search listener directly. With the filter applied, the adapter holds just the
        // srt entry.
        activity.searchListener.onQueryTextChange("srt");
        assertEquals(1, activity.adapter.getCount());
        // Position 0 here is in the filtered adapter, where only "second" is shown. The check that
        // "first" survives shows the delete follows the entry displayed.
        activity.onContextItemSelected(new RoboMenuItem(R.id.item_del) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Target view null, position 0, id 0. The handler needs only the position.
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the confirm click before the saved array is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray left = LivePushListActivity.loadSavedArray(activity);
        assertEquals(1, left.length());
        assertEquals("first", left.optJSONObject(0).optString("title"));
        controller.pause().stop().destroy();
    }

    @Test
    public void editorScanFillsTheServerField() {
        ActivityController<LivePushListActivity> controller = Robolectric.buildActivity(LivePushListActivity.class).setup();
        LivePushListActivity activity = controller.get();
        // The add button opens the editor dialog, fetched below as the latest dialog.
        activity.findViewById(R.id.floating_action_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the scan button; it must start an activity for a result with the
        // scanner's SCAN action.
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Returns a result to the same request, carrying the scanned text under SCAN_RESULT, as a
        // scanner app would.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "rtmp://127.0.0.1/live/scanned"));
        EditText server = editor.findViewById(R.id.editTextLiveServer);
        assertEquals("rtmp://127.0.0.1/live/scanned", server.getText().toString());
        // The editor stayed open: its add button saves what was scanned.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The server typed or scanned is stored under the key "rtmp_server", even for a non-RTMP
        // field.
        assertEquals("rtmp://127.0.0.1/live/scanned", LivePushListActivity.loadSavedArray(activity).optJSONObject(0).optString("rtmp_server"));
        controller.pause().stop().destroy();
    }
}
