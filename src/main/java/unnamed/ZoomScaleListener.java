package unnamed;

import android.view.ScaleGestureDetector;

import com.gallalio.android.UI.ZoomableTextureView;

/**
 * Pinch zoom of a ZoomableTextureView. A pinch that would cross minScale snaps to it, and a step
 * past maxScale is dropped. Zoom at or above 1 enlarges the view through setScale; below 1 the
 * transform matrix shrinks the content about the centre.
 */
public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final ZoomableTextureView view;

    public ZoomScaleListener(ZoomableTextureView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final float zoom = view.zoomLevel;
        float next = zoom * detector.getScaleFactor();
        if ((zoom > view.minScale && next < view.minScale) || (zoom < view.minScale && next > view.minScale)) {
            next = view.minScale;
        }
        if (next > view.maxScale) {
            return true;
        }
        view.zoomLevel = next;
        final int width = view.getWidth(), height = view.getHeight();
        if (next >= 1.f) {
            view.setScale(next);
            view.matrix.setScale(1, 1, width / 2, height / 2);
        } else {
            view.setScale(1.0);
            view.matrix.setScale(next, next, width / 2, height / 2);
        }
        view.pan(0, 0);
        return true;
    }
}
