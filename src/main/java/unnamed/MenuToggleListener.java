package unnamed;

import com.github.clans.fab.FloatingActionMenu;
import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * Toggle listener of MainActivity's action-button menu: opening the menu closes the camera
 * controls, as opening the controls (menu item "adjust") closes the menu.
 */
public final class MenuToggleListener implements FloatingActionMenu.OnMenuToggleListener {
    public final MainActivity activity;

    public MenuToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMenuToggle(boolean opened) {
        if (opened) {
            activity.showCameraControls(0, false);
        }
    }
}
