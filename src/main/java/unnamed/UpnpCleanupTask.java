package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * A task picked by kind. Kind 1 (target: BootDelayService, once its start-up delay has passed)
 * starts the camera service. Kind 20 (target: the server's UpnpManager, on its executor)
 * deletes every port mapping the server made on the router.
 */
public final class UpnpCleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    public UpnpCleanupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                Context context = (Context) target;
                ContextCompat.startForegroundService(context, new Intent(context, USBCameraService.class));
                return;
            }
            case 20:
                ((UpnpManager) target).deleteAll();
                return;
            default:
                return;
        }
    }
}
