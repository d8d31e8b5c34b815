/*
 * Routes a bound-service connection to a target object, choosing behaviour by kind. Only kind 0
 * does anything: the target is a MainActivity and the binder a LocalBinder that holds a
 * USBCameraService. On connect, the activity stores the service and hands it the meter views, weak
 * references to its two preview views, and its readiness for camera and screen. On disconnect, it
 * releases its cameras in the service and drops the reference.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class MultiServiceConnection implements ServiceConnection {
	public final Object target;
	public final int kind;

	public MultiServiceConnection(final int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		switch (this.kind) {
			case 0:
				LocalBinder localBinder = (LocalBinder) iBinder;
				final MainActivity mainActivity = (MainActivity) this.target;
				// The service is reached through a reference whose get may yield null; the
				// activity then stores null and all the setup below is skipped.
				USBCameraService service = (USBCameraService) localBinder.serviceRef.get();
				mainActivity.cameraService = service;
				if (mainActivity.cameraService != null) {
					// The activity's hashCode serves as its key in the service; releaseCamerasFor
					// receives the same key on disconnect.
					mainActivity.cameraService.sendAllStatus(mainActivity.hashCode());
					// Meter views are passed only while the primary meter is visible.
					if (mainActivity.primaryVuMeter.getVisibility() == View.VISIBLE) {
						mainActivity.cameraService.setMeterViews(mainActivity.primaryVuMeter, mainActivity.secondaryVuMeter);
					}

					// Hand the preview views to the service as weak references.
					USBCameraService cameraService = mainActivity.cameraService;
					TextureView cameraView = mainActivity.internalCameraView;
					Reference cameraViewRef = cameraService.previewViewRef;
					// The old reference is cleared before it is replaced, and a missing view
					// leaves the field null instead of wrapping nothing.
					if (cameraViewRef != null) {
						cameraViewRef.clear();
					}
					if (cameraView != null) {
						cameraService.previewViewRef = new WeakReference<>(cameraView);
					} else {
						cameraService.previewViewRef = null;
					}

					TextureView screenView = mainActivity.internalScreenView;
					Reference screenViewRef = cameraService.overlayViewRef;
					if (screenViewRef != null) {
						screenViewRef.clear();
					}
					if (screenView != null) {
						cameraService.overlayViewRef = new WeakReference<>(screenView);
					} else {
						cameraService.overlayViewRef = null;
					}

					// An existing renderer has its overlay surface released and attached again
					// after the view references change.
					if (cameraService.rendererHolder != null) {
						cameraService.releaseOverlaySurface();
						cameraService.attachOverlaySurface();
					}

					// If the camera view is ready, the overlay camera opens now; otherwise, if the
					// service already has an overlay key, the view is only made visible.
					if (mainActivity.internalCameraReady) {
						mainActivity.cameraService.openOverlayCamera();
					} else if (!TextUtils.isEmpty(mainActivity.cameraService.cameraOverlayKey)) {
						mainActivity.internalCameraView.setVisibility(View.VISIBLE);
					}

					// Screen capture follows the same pattern: it starts now if ready, or the view
					// is shown when a virtual display already exists.
					if (mainActivity.screenReady) {
						mainActivity.cameraService.startScreenOverlay();
					} else if (mainActivity.cameraService.virtualDisplay != null) {
						mainActivity.internalScreenView.setVisibility(View.VISIBLE);
					}
				}
				break;
		}

	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		switch (this.kind) {
			case 0:
				MainActivity mainActivity = (MainActivity) this.target;
				if (mainActivity.cameraService != null) {
					mainActivity.cameraService.releaseCamerasFor(mainActivity.hashCode(), true);
				}

				// The field is cleared even when it was already null.
				mainActivity.cameraService = null;
				break;
		}
	}
}
