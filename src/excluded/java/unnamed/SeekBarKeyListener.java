/*
 * Relays key-down events to the view stored in a SeekBarPreference, and logs an error and declines
 * the event when that view is null.
 */
package unnamed;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.SeekBarPreference;

public final class SeekBarKeyListener implements View.OnKeyListener {
    public final SeekBarPreference preference;

    public SeekBarKeyListener(SeekBarPreference preference) {
        this.preference = preference;
    }

    @Override
    public final boolean onKey(View view, int n, KeyEvent keyEvent) {
        // Action 0 is ACTION_DOWN; key-up and other actions return false, so other handlers still
        // see them.
        if (keyEvent.getAction() == 0) {
            SeekBarPreference seekBarPreference = this.preference;
            // Left/right are only forwarded when the preference is adjustable; center and enter never are.
            if ((seekBarPreference.b0 || n != 21 && n != 22) && n != 23 && n != 66) {
                view = seekBarPreference.Z;
                if (view == null) {
                    Log.e("SeekBarPreference", "SeekBar view is null and hence cannot be adjusted.");
                    return false;
                }
                // Reports the event as handled exactly when the target view's onKeyDown does.
                return view.onKeyDown(n, keyEvent);
            }
        }
        return false;
    }
}
