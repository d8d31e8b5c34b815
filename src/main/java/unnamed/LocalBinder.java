package unnamed;

import android.os.Binder;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;

/**
 * The Binder that USBCameraService.onBind returns. It holds the service weakly, so a bound client
 * that outlives the service does not keep it alive; MultiServiceConnection reads serviceRef.
 */
public final class LocalBinder extends Binder {
    public final WeakReference<USBCameraService> serviceRef;

    public LocalBinder(USBCameraService service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
