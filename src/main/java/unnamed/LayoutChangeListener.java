package unnamed;

import android.view.View;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * Layout listener of MainActivity's camera area: kind 0 on the first camera view, whose size is
 * the shown video's size that the floating second view is measured against; kind 1 on the camera
 * panel. A changed size relayouts the camera views and overlays, posted so that the new layout
 * parameters are not set inside the layout pass. The first view's size changes with a pinch zoom
 * too (setScale), which is no new video size and must not reset the zoom.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener, Runnable {
    public final MainActivity activity;
    public final int kind;

    public LayoutChangeListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        if (width == oldRight - oldLeft && height == oldBottom - oldTop) return;
        if (kind == 0 && ((ZoomableTextureView) v).zoomLevel != 1f) return;
        if (kind == 0) {
            activity.videoWidth = width;
            activity.videoHeight = height;
        }
        v.removeCallbacks(this);
        v.post(this);
    }

    @Override
    public final void run() {
        if (activity.isFinishing()) return;
        activity.updateCameraLayout();
        activity.updateInternalCameraLayout();
        activity.layoutScreenView();
    }
}
