package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * Opens a device whose permission was granted, on the monitor's worker thread, and hands the open
 * state to SwitchableRunnable mode 19 on the monitor's handler, which stores it in deviceStates
 * and tells the listener. A device already open keeps its state. A device that cannot be opened
 * is reported as refused.
 */
public final class DeviceStateTask implements Runnable {
    public final CaptureSession monitor;
    public final UsbDevice device;

    public DeviceStateTask(CaptureSession monitor, UsbDevice device) {
        this.monitor = monitor;
        this.device = device;
    }

    @Override
    public final void run() {
        if (monitor.released) {
            return;
        }
        DeviceState state = (DeviceState) monitor.deviceStates.get(device);
        try {
            if (state == null) {
                state = new DeviceState(monitor.usbManager, device);
            }
        } catch (RuntimeException e) {
            // IllegalStateException when the connection is refused, SecurityException without
            // permission.
            monitor.handler.post(new DeviceAttachTask(monitor, device, 4));
            return;
        }
        monitor.handler.post(new SwitchableRunnable(this, state, 19, false));
    }
}
