package unnamed;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;

import com.gallalio.android.usbdualcamera.R;

/**
 * Long press on a push destination in LivePushListActivity: offers edit, duplicate and delete
 * (menu_rtmp_item), which the activity's onContextItemSelected carries out.
 */
public final class ContextMenuHandler implements View.OnCreateContextMenuListener {
    public final Activity activity;

    public ContextMenuHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        activity.getMenuInflater().inflate(R.menu.menu_rtmp_item, menu);
    }
}
