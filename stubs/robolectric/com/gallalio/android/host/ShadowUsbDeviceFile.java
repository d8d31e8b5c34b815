// Stand-in for the device's usbfs file behind UsbDeviceConnection.getFileDescriptor (its native
// call native_get_fd, which Robolectric's ShadowUsbDeviceConnection lacks): as the kernel gives
// each opened device file its own descriptor, each connection gets its own number until it is
// closed, and the native stand-ins find the device behind a descriptor, as native code reads the
// device's descriptors from the file.
package com.gallalio.android.host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceFile extends ShadowUsbDeviceConnection {
    private static final Map<Integer, UsbDevice> open = new ConcurrentHashMap<>();
    private static final AtomicInteger lastFd = new AtomicInteger(2);

    @RealObject
    private UsbDeviceConnection connection;
    private int fd;

    /** The device whose file is open under fd, or null. */
    public static UsbDevice device(int fd) {
        return open.get(fd);
    }

    @Implementation
    protected synchronized int native_get_fd() {
        if (fd == 0) {
            fd = lastFd.incrementAndGet();
            open.put(fd, ReflectionHelpers.getField(connection, "mDevice"));
        }
        return fd;
    }

    @Implementation
    protected synchronized void native_close() {
        open.remove(fd);
        fd = -1;
    }
}
