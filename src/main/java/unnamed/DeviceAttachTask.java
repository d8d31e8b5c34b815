package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Tells the USB monitor's listener about one device on the monitor's handler, by kind: 2 attached,
 * 3 detached (with the name of its closed state), 4 permission refused or open failed.
 */
public final class DeviceAttachTask implements Runnable {
    public final CaptureSession session;
    public final UsbDevice device;
    public final int kind;
    public final String name;

    public DeviceAttachTask(CaptureSession session, UsbDevice device, int kind) {
        this(session, device, kind, "");
    }

    public DeviceAttachTask(CaptureSession session, UsbDevice device, int kind, String name) {
        this.session = session;
        this.device = device;
        this.kind = kind;
        this.name = name;
    }

    @Override
    public final void run() {
        DeviceListener listener = session.listener;
        if (listener == null) {
            return;
        }
        switch (kind) {
            case 2:
                // A device found after release is not reported.
                if (!session.released) {
                    listener.onAttach(device);
                }
                return;
            case 3:
                listener.onDetach(device, name);
                return;
            case 4:
                listener.onCancel(device);
                return;
        }
    }
}
