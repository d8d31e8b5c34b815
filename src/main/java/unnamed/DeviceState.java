package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * An open USB device: the device and its own connection, whose file descriptor the native side
 * uses. A copy opens a connection of its own, so each owner closes only its own.
 */
public final class DeviceState {

    public final UsbManager usbManager;
    public final UsbDevice device;
    public UsbDeviceConnection connection;
    /** The device's descriptor strings, read once the device is open. */
    public final UsbDescriptor descriptor;

    public DeviceState(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IllegalStateException("could not open " + device.getDeviceName());
        }
        descriptor = new UsbDescriptor(device);
    }

    public DeviceState(DeviceState other) {
        this(other.usbManager, other.device);
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    public int getVendorId() {
        return device.getVendorId();
    }

    public int getProductId() {
        return device.getProductId();
    }

    public synchronized int getFileDescriptor() {
        return connection != null ? connection.getFileDescriptor() : -1;
    }

    public synchronized void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
