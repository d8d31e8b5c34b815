package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's USB monitor. initialize registers a receiver (SystemEventReceiver kind 3) for the
 * attach and detach broadcasts and the permission answer, and polls the UsbManager every 2.7 s
 * (DispatchRunnable kind 3) for devices the broadcasts missed. A device is taken into
 * attachedDevices when there are no filters, when it is a non-UVC camera (isSupported), or when
 * the first filter it matches is not an exclusion; its DeviceInfo goes into deviceMap and the
 * listener hears onAttach. requestPermission asks the user; once granted the device is opened into
 * a DeviceState (DeviceStateTask), kept in deviceStates, and the listener hears onDeviceReady.
 * Listener calls run on the main thread; polling and opening run on a worker thread.
 */
public final class CaptureSession {

    /** USB class of video (UVC) interfaces. */
    public static final int USB_CLASS_VIDEO = 14;

    public final Context context;
    public final UsbManager usbManager;
    public final DeviceListener listener;
    /** Action of the permission answer; unique per monitor. */
    public final String permissionAction;
    public final ArrayList<DeviceFilter> deviceFilters = new ArrayList<>();
    /** Devices taken in (past the filters) and not detached since; guarded by itself. */
    public final ArrayList<UsbDevice> attachedDevices = new ArrayList<>();
    public final ConcurrentHashMap<UsbDevice, DeviceInfo> deviceMap = new ConcurrentHashMap<>();
    /** Open devices. */
    public final ConcurrentHashMap<UsbDevice, DeviceState> deviceStates = new ConcurrentHashMap<>();
    /** Held while the polling takes devices in. */
    public final Object lock = new Object();
    /** Set by release; the receiver and the polling then do nothing. */
    public volatile boolean released;
    /** Main thread: listener calls. */
    public final Handler handler;
    /** Worker thread: polling and opening devices. */
    public final Handler retryHandler;
    private final HandlerThread workerThread;
    private SystemEventReceiver receiver;
    private DispatchRunnable pollTask;

    public CaptureSession(Context context, DeviceListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionAction = context.getPackageName() + ".USB_PERMISSION." + Integer.toHexString(hashCode());
        handler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread("USBMonitor");
        workerThread.start();
        retryHandler = new Handler(workerThread.getLooper());
    }

    /** Registers the receiver and starts polling; a second call does nothing. */
    public synchronized void initialize() {
        if (released) {
            throw new IllegalStateException("already released");
        }
        if (receiver != null) {
            return;
        }
        receiver = new SystemEventReceiver(3, this);
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            // The system sends all three, the permission answer through our own PendingIntent.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        pollTask = new DispatchRunnable(3, this);
        retryHandler.post(pollTask);
    }

    /** Stops listening and polling; open devices stay open until close. */
    public synchronized void release() {
        released = true;
        if (pollTask != null) {
            retryHandler.removeCallbacks(pollTask);
            pollTask = null;
        }
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
            receiver = null;
        }
    }

    /** Releases, closes every open device and ends the worker thread. */
    public void close() {
        release();
        for (DeviceState state : deviceStates.values()) {
            state.close();
        }
        deviceStates.clear();
        deviceMap.clear();
        synchronized (attachedDevices) {
            attachedDevices.clear();
        }
        workerThread.quitSafely();
    }

    public boolean hasPermission(UsbDevice device) {
        return device != null && usbManager.hasPermission(device);
    }

    /**
     * Asks the user for access to the device; the answer comes to onPermissionGranted or
     * onPermissionDenied. A device already allowed is opened at once. Returns false when the
     * request could not be made (then the listener hears onCancel).
     */
    public synchronized boolean requestPermission(UsbDevice device) {
        if (released || device == null) {
            return false;
        }
        if (hasPermission(device)) {
            onPermissionGranted(device);
            return true;
        }
        try {
            Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
            // Mutable: the system adds the device and the answer as extras.
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
            return true;
        } catch (RuntimeException e) {
            onPermissionDenied(device);
            return false;
        }
    }

    public void onPermissionGranted(UsbDevice device) {
        if (!released) {
            retryHandler.post(new DeviceStateTask(this, device));
        }
    }

    public void onPermissionDenied(UsbDevice device) {
        handler.post(new DeviceAttachTask(this, device, 4));
    }

    /**
     * The open state of a device, opening it (permission needed) when it is not open yet.
     */
    public DeviceState getDeviceState(UsbDevice device) {
        DeviceState state = deviceStates.get(device);
        if (state == null) {
            state = new DeviceState(usbManager, device);
            DeviceState other = deviceStates.putIfAbsent(device, state);
            if (other != null) {
                state.close();
                state = other;
            }
        }
        return state;
    }

    /** The device's info, kept from its attach or read now. */
    public DeviceInfo getDeviceInfo(UsbDevice device) {
        DeviceInfo info = deviceMap.get(device);
        return info != null ? info : new DeviceInfo(device);
    }

    /** Keeps the info of a device taken in. */
    public void handleAttach(UsbDevice device, DeviceInfo info) {
        deviceMap.put(device, info);
    }

    /**
     * Takes a device out as if it was unplugged: its state is closed and the listener hears
     * onDetach. The polling takes it in again while it stays plugged.
     */
    public void detach(UsbDevice device) {
        String name = "";
        DeviceState state = deviceStates.remove(device);
        if (state != null) {
            name = state.descriptor.productName;
            state.close();
        }
        notifyDetached(this, device, name);
    }

    /** Forgets a device that went away and tells the listener. */
    public static void notifyDetached(CaptureSession session, UsbDevice device, String name) {
        synchronized (session.attachedDevices) {
            session.attachedDevices.remove(device);
        }
        session.deviceMap.remove(device);
        session.handler.post(new DeviceAttachTask(session, device, 3, name));
    }

    /** Every device the UsbManager lists. */
    public ArrayList<UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        return devices == null ? new ArrayList<UsbDevice>() : new ArrayList<>(devices.values());
    }

    /** The open devices. */
    public ArrayList<UsbDevice> getConnectedDevices() {
        return new ArrayList<>(deviceStates.keySet());
    }

    public int getConnectedCount() {
        return deviceStates.size();
    }

    /** The listed devices that are cameras, UVC or not. */
    public ArrayList<UsbDevice> getSupportedDevices() {
        ArrayList<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : getDeviceList()) {
            if (isCameraDevice(device) || isSupported(device)) {
                result.add(device);
            }
        }
        return result;
    }

    /** A UVC camera: a device with a video-class interface. */
    public static boolean isCameraDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-UVC camera: no video-class interface, but a vendor-specific interface that streams
     * through a bulk IN endpoint.
     */
    public static boolean isSupported(UsbDevice device) {
        if (device == null || isCameraDevice(device)) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC) {
                continue;
            }
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The video functions of a camera, one entry per video-control interface (subclass 1); a
     * composite device with several cameras has several. The index in this list is the sub device
     * index the camera opens.
     */
    public static ArrayList<String> getSubDevices(UsbDevice device) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == USB_CLASS_VIDEO && usbInterface.getInterfaceSubclass() == 1) {
                String name = usbInterface.getName();
                result.add(String.format(Locale.US, "#%d %s", result.size() + 1,
                        name == null || name.isEmpty() ? "interface " + usbInterface.getId() : name));
            }
        }
        return result;
    }

    /**
     * The device, its interfaces and their endpoints, one line each, indented by level: ids and
     * classes in hex, endpoints with address, transfer type, direction and packet size.
     */
    public static ArrayList<String> deviceTree(UsbDevice device) {
        ArrayList<String> lines = new ArrayList<>();
        if (device == null) {
            return lines;
        }
        lines.add(String.format(Locale.US, "%s %04x:%04x class %02x/%02x/%02x %s",
                device.getDeviceName(), device.getVendorId(), device.getProductId(), device.getDeviceClass(),
                device.getDeviceSubclass(), device.getDeviceProtocol(),
                device.getProductName() == null ? "" : device.getProductName()).trim());
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            lines.add(String.format(Locale.US, "  interface %d alt %d class %02x/%02x/%02x%s", usbInterface.getId(),
                    usbInterface.getAlternateSetting(), usbInterface.getInterfaceClass(),
                    usbInterface.getInterfaceSubclass(), usbInterface.getInterfaceProtocol(),
                    usbInterface.getName() == null ? "" : " " + usbInterface.getName()));
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                lines.add(String.format(Locale.US, "    endpoint %02x %s %s %d", endpoint.getAddress(),
                        transferName(endpoint.getType()),
                        endpoint.getDirection() == UsbConstants.USB_DIR_IN ? "in" : "out", endpoint.getMaxPacketSize()));
            }
        }
        return lines;
    }

    private static String transferName(int type) {
        switch (type) {
            case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                return "control";
            case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                return "isochronous";
            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                return "bulk";
            default:
                return "interrupt";
        }
    }
}
