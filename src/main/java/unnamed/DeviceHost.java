package unnamed;

/**
 * Marks the activity that hosts the USB device dialog (UsbDeviceDialog) and the service binding
 * the dialog reads its devices from.
 */
public interface DeviceHost {
}
