package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * What the USB monitor (CaptureSession) tells its owner. onAttach: a device that passes the
 * filters appeared. onDeviceReady: permission was granted and the device is open; the state is
 * already in the monitor's deviceStates. onDetach: the device went away (name is the product name
 * of its open state, or "" when it was not open). onCancel: the permission was refused or the
 * device could not be opened.
 */
public interface DeviceListener {
    void onAttach(UsbDevice device);

    void onDeviceReady(UsbDevice device, DeviceState state);

    void onDetach(UsbDevice device, String name);

    void onCancel(UsbDevice device);
}
