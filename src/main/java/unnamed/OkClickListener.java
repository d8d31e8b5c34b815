package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.gallalio.android.usbdualcamera.VideoOutputOptionsActivity;

/**
 * OK buttons of the option dialogs, chosen by kind: 2 closes VideoOutputOptionsActivity keeping
 * the edited output settings. When they differ from the opening values the result is RESULT_OK
 * with the opening values as "_extra_old_*" extras, so that MainActivity can put them back when
 * it may not switch the output now.
 */
public final class OkClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;
    public final SharedPreferences prefs;

    public OkClickListener(Activity activity, int kind, SharedPreferences prefs) {
        this.activity = activity;
        this.kind = kind;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 2: {
                VideoOutputOptionsActivity options = (VideoOutputOptionsActivity) activity;
                // The edits stay stored: onDestroy must not write the opening values back.
                options.shouldSaveOnDestroy = false;
                boolean changed = !options.videoOutput.equals(prefs.getString("video_output", "0"))
                        || !options.pipPosition.equals(prefs.getString("pip_position", "3"))
                        || !options.pipQuality.equals(prefs.getString("pip_quality", "0"))
                        || options.pipSize != prefs.getInt("pip_size", 66)
                        || options.pipPadding != prefs.getInt("pip_padding", 16);
                if (changed) {
                    Intent data = new Intent();
                    data.putExtra("_extra_old_videooutput", options.videoOutput);
                    data.putExtra("_extra_old_pip_position", options.pipPosition);
                    data.putExtra("_extra_old_pip_quality", options.pipQuality);
                    data.putExtra("_extra_old_pip_size", options.pipSize);
                    data.putExtra("_extra_old_pip_padding", options.pipPadding);
                    options.setResult(Activity.RESULT_OK, data);
                }
                options.finish();
                break;
            }
        }
    }
}
