package unnamed;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Surface listener of MainActivity's overlay views: kind 0 the phone camera's view, kind 1 the
 * screen capture's. A ready surface is marked on the activity and handed to a bound service; the
 * binding hands it on later otherwise (MultiServiceConnection).
 */
public final class SurfaceListener implements TextureView.SurfaceTextureListener {
    public final MainActivity activity;
    public final int kind;

    public SurfaceListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        USBCameraService service = activity.cameraService;
        switch (kind) {
            case 0:
                activity.internalCameraReady = true;
                if (service != null) {
                    service.openOverlayCamera();
                    activity.updateInternalCameraLayout();
                }
                break;
            case 1:
                activity.screenReady = true;
                if (service != null) {
                    service.startScreenOverlay();
                    activity.layoutScreenView();
                }
                break;
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        switch (kind) {
            case 0:
                activity.internalCameraReady = false;
                break;
            case 1:
                activity.screenReady = false;
                break;
        }
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
