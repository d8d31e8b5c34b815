/*
 * Builds one immutable filter from a usb-device tag and tests a UsbDevice against it. parse reads
 * each attribute, using -1 or null where it is absent, and matches checks the identity fields
 * before the class fields. matches never reads exclude, so the caller decides what a match on an
 * exclude filter means.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

/**
 * One USB device filter, as res/xml/device_filter.xml writes it in usb-device tags. A field of -1
 * (or null for the strings) matches anything; class, subclass and protocol match the device or
 * any of its interfaces. An exclude filter names devices to refuse.
 */
public final class DeviceFilter {

    public final int vendorId;
    public final int productId;
    public final int deviceClass;
    public final int deviceSubclass;
    public final int deviceProtocol;
    public final String manufacturerName;
    public final String productName;
    public final String serialNumber;
    public final boolean exclude;

    public DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol,
                        String manufacturerName, String productName, String serialNumber, boolean exclude) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
        this.deviceProtocol = deviceProtocol;
        this.manufacturerName = manufacturerName;
        this.productName = productName;
        this.serialNumber = serialNumber;
        this.exclude = exclude;
    }

    /** The filter of the usb-device tag the parser stands on, or null for any other tag. */
    public static DeviceFilter parse(Context context, XmlPullParser parser) {
        // The parser is not moved. Any other tag gives null, so a caller walking the file can skip
        // it and keep reading.
        if (!"usb-device".equals(parser.getName())) {
            return null;
        }
        return new DeviceFilter(intAttribute(parser, "vendor-id"), intAttribute(parser, "product-id"),
                intAttribute(parser, "class"), intAttribute(parser, "subclass"), intAttribute(parser, "protocol"),
                parser.getAttributeValue(null, "manufacturer-name"), parser.getAttributeValue(null, "product-name"),
                parser.getAttributeValue(null, "serial-number"),
                Boolean.parseBoolean(parser.getAttributeValue(null, "exclude")));
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Integer.decode takes decimal, 0x or # hex and leading-zero octal, so "0x10" and "16"
        // both give 16. A malformed value throws NumberFormatException out of parse.
        return value == null ? -1 : Integer.decode(value);
    }

    /**
     * All three values must fit the same device or the same interface, so a class from one
     * interface and a protocol from another never combine into a match.
     */
    private boolean matches(int clazz, int subclass, int protocol) {
        return (deviceClass == -1 || clazz == deviceClass)
                && (deviceSubclass == -1 || subclass == deviceSubclass)
                && (deviceProtocol == -1 || protocol == deviceProtocol);
    }

    public boolean matches(UsbDevice device) {
        // Strings are compared exactly. A device that reports null for a string the filter names
        // fails here.
        if ((vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)
                || (manufacturerName != null && !manufacturerName.equals(device.getManufacturerName()))
                || (productName != null && !productName.equals(device.getProductName()))
                || (serialNumber != null && !serialNumber.equals(device.getSerialNumber()))) {
            return false;
        }
        // Tried first, so a device-level match returns without looking at the interfaces.
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        // For example, a filter with class 14 and a device whose device class is 239 fails the
        // check above, but if interface 0 reports class 14 the loop returns true at i = 0.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matches(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }
        // Reached when neither the device nor any interface fits, including a device with no
        // interfaces.
        return false;
    }
}
