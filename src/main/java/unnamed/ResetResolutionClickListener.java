package unnamed;

import android.content.Context;

import androidx.preference.Preference;

import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;

/**
 * reset_camera_resolution in the main settings: clears the stored camera resolutions, camera,
 * audio and frame settings (MainFragment.resetCameraPreferences), so the cameras open with their
 * defaults next time. The second constructor argument is unused.
 */
public final class ResetResolutionClickListener implements Preference.OnPreferenceClickListener {
    public final Context context;

    public ResetResolutionClickListener(Context context, boolean unused) {
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        MainFragment.resetCameraPreferences(context);
        return true;
    }
}
