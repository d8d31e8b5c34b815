package unnamed;

import android.hardware.usb.UsbDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * What the app shows about an attached USB device: its descriptor strings, its link speed in Mbps
 * (0 when unknown) and its sysfs path, found by the bus and device numbers of its node
 * (/dev/bus/usb/BBB/DDD) among /sys/bus/usb/devices.
 */
public final class DeviceInfo {
    public static final String SYSFS_USB_DEVICES = "/sys/bus/usb/devices";

    public final UsbDevice device;
    public final UsbDescriptor descriptor;
    public final int speedMbps;
    private final String sysPath;

    public DeviceInfo(UsbDevice device) {
        this.device = device;
        descriptor = new UsbDescriptor(device);
        sysPath = findSysPath(device.getDeviceName());
        int speed = 0;
        if (sysPath != null) {
            try {
                // The speed file holds Mbps, such as "480" or "5000" ("1.5" for low speed).
                speed = (int) Float.parseFloat(readLine(new File(sysPath, "speed")));
            } catch (Exception ignored) {
            }
        }
        speedMbps = speed;
    }

    /** The device's sysfs directory, or null where it is not found. */
    public String getSysPath() {
        return sysPath;
    }

    /** The device node, shown where no sysfs path is found. */
    public String getFallbackPath() {
        return device.getDeviceName();
    }

    public int getVendorId() {
        return device.getVendorId();
    }

    public int getProductId() {
        return device.getProductId();
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    private static String findSysPath(String nodeName) {
        String[] parts = nodeName == null ? new String[0] : nodeName.split("/");
        if (parts.length < 2) return null;
        try {
            int bus = Integer.parseInt(parts[parts.length - 2]);
            int dev = Integer.parseInt(parts[parts.length - 1]);
            File[] entries = new File(SYSFS_USB_DEVICES).listFiles();
            if (entries == null) return null;
            for (File entry : entries) {
                File busnum = new File(entry, "busnum");
                File devnum = new File(entry, "devnum");
                if (busnum.exists() && devnum.exists()
                        && Integer.parseInt(readLine(busnum)) == bus && Integer.parseInt(readLine(devnum)) == dev) {
                    return entry.getCanonicalPath();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String readLine(File file) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        }
    }
}
