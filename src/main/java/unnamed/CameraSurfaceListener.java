/*
 * Links one ZoomableTextureView to one camera index of the activity's USBCameraService. When the
 * view's texture becomes available, it creates a Surface, gives it to the service as the preview
 * target and applies the activity's aspect ratio. On destruction it first clears the service's
 * preview surface for that index and then releases the Surface. The activity and the view are held
 * weakly, so this listener does not keep them alive.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;

public final class CameraSurfaceListener implements TextureView.SurfaceTextureListener {
	public final WeakReference activityRef;
	public final WeakReference viewRef;
	public final int cameraIndex;

	public CameraSurfaceListener(MainActivity activity, ZoomableTextureView view, int index) {
		super();
		this.activityRef = new WeakReference(activity);
		this.viewRef = new WeakReference(view);
		this.cameraIndex = index;
		// Registration happens here, so constructing the listener is enough to start receiving
		// texture callbacks.
		view.setSurfaceTextureListener(this);
	}

	public final void releaseSurface() {
		ZoomableTextureView view = (ZoomableTextureView) this.viewRef.get();
		if (view == null) {
			return;
		}
		Surface surface = view.surface;
		if (surface == null) {
			return;
		}
		surface.release();
		view.surface = null;
	}

	@Override
	public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		MainActivity activity = (MainActivity) this.activityRef.get();
		if (activity == null) {
			return;
		}
		USBCameraService cameraService = activity.cameraService;
		ZoomableTextureView view = (ZoomableTextureView) this.viewRef.get();
		// Stops if the activity or view is gone, there is no service, or this view is the
		// activity's third camera view.
		if (cameraService == null || view == null || activity.cameraViews[2] == view) {
			return;
		}
		int index = this.cameraIndex;
		// Stops if the service has no camera at this index while a superCamera is present.
		if (cameraService.getCamera(index) == null && cameraService.superCamera != null) {
			return;
		}
		// Acts only when the view has no Surface yet, so a later availability callback does not
		// replace a Surface the service already uses.
		if (view.surface == null) {
			Surface surface = view.surface;
			if (surface == null) {
				SurfaceTexture surfaceTexture = view.getSurfaceTexture();
				if (surfaceTexture != null) {
					view.surface = new Surface(surfaceTexture);
				}
			}
			cameraService.setPreviewSurface(index, view.surface);
			// The second argument is true only when the activity's aspectRatio equals -1.0.
			view.setAspectRatio(activity.getAspectRatioValue(), activity.aspectRatio == -1.0);
		}
	}

	@Override
	public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

		MainActivity activity = (MainActivity) this.activityRef.get();
		if (activity != null) {
			USBCameraService cameraService = activity.cameraService;
			if (cameraService != null) {
				// Detaches the preview before the Surface is released below, so the service is not
				// left pointing at a released Surface.
				cameraService.setPreviewSurface(this.cameraIndex, null);
			}
		}
		this.releaseSurface();
		// Returning true tells TextureView it may release the SurfaceTexture itself.
		return true;
	}
}
