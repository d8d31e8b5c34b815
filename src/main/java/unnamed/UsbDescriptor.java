package unnamed;

import android.hardware.usb.UsbDevice;
import android.os.Build;

/**
 * The strings of a USB device's descriptors: product, manufacturer, USB version (bcdUSB, such as
 * "2.10") and serial number. A string the system does not give is "".
 */
public final class UsbDescriptor {
    public final String productName;
    public final String manufacturer;
    public final String usbVersion;
    public final String serial;

    public UsbDescriptor(UsbDevice device) {
        productName = orEmpty(device.getProductName());
        manufacturer = orEmpty(device.getManufacturerName());
        usbVersion = Build.VERSION.SDK_INT >= 23 ? orEmpty(device.getVersion()) : "";
        String serialNumber = null;
        try {
            // From API 29 the serial needs the user's permission for the device.
            serialNumber = device.getSerialNumber();
        } catch (SecurityException ignored) {
        }
        serial = orEmpty(serialNumber);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
