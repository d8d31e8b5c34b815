package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Shows a toast on the thread whose handler runs it: USBCameraService.showMessage posts it to the
 * main handler when called from another thread. duration is a Toast length (0 short, 1 long).
 */
public final class ShowMessageTask implements Runnable {
    public final USBCameraService service;
    public final Context context;
    public final String message;
    public final int duration;

    public ShowMessageTask(USBCameraService service, Context context, String message, int duration) {
        this.service = service;
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public final void run() {
        Toast.makeText(context, message, duration).show();
    }
}
