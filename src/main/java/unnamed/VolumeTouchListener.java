package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;

/**
 * Touches on MainActivity's volume strip: a vertical drag changes the volume through the view's
 * gesture detector and shows the level box, which goes away when the finger lifts; a tap without
 * a drag toggles full screen like a tap elsewhere on the screen.
 */
public final class VolumeTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public VolumeTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        VolumeView volumeView = (VolumeView) view;
        boolean handled = volumeView.gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            View levelBox = volumeView.findViewById(R.id.volume);
            if (levelBox.getVisibility() == View.VISIBLE) {
                levelBox.setVisibility(View.GONE);
            } else if (action == MotionEvent.ACTION_UP) {
                activity.toggleFullScreen();
            }
        }
        return handled;
    }
}
