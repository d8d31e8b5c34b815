package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gallalio.android.VolumeView.VolumeView;

/**
 * Vertical drags on a VolumeView: an upward drag over the view's whole height raises the volume
 * by its full range. Each gesture starts from the volume read at its first touch.
 */
public final class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final Context context;
    public final VolumeView volumeView;

    public VolumeGestureListener(Context context, VolumeView volumeView) {
        this.context = context;
        this.volumeView = volumeView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        volumeView.currentVolume = -1;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        final int height = volumeView.getHeight();
        if (e1 == null || height <= 0) {
            return false;
        }
        volumeView.adjustVolume((e1.getY() - e2.getY()) / height);
        return true;
    }
}
