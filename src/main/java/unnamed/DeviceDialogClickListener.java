package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import com.gallalio.android.usbdualcamera.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Buttons and list of the USB device dialog, chosen by kind: 0 cancel; 1 a device picked, whose
 * permission the USB monitor asks for (granted, the service opens it); 2 and 3 reopen the dialog
 * with the other list (2 the supported devices, 3 all attached devices: UsbDeviceDialog's
 * supportedOnly flag picks the USB monitor's whole device list).
 */
public final class DeviceDialogClickListener implements DialogInterface.OnClickListener {
    public final UsbDeviceDialog dialog;
    public final int kind;

    public DeviceDialogClickListener(UsbDeviceDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = dialog.getActivity();
        switch (kind) {
            case 0:
                dialog.dismiss();
                if (activity instanceof MainActivity) ((MainActivity) activity).dialogRef = null;
                break;
            case 1: {
                UsbDevice device = dialog.deviceAdapter.getItem(which);
                if (dialog.usbCameraController != null) {
                    dialog.usbCameraController.requestPermission(device);
                }
                dialog.dismiss();
                if (activity instanceof MainActivity) ((MainActivity) activity).dialogRef = null;
                break;
            }
            case 2:
            case 3: {
                if (!(activity instanceof MainActivity)) return;
                ArrayList<UsbDevice> openDevices = new ArrayList<>();
                for (Object ref : dialog.deviceRefs) {
                    UsbDevice device = (UsbDevice) ((WeakReference) ref).get();
                    if (device != null) openDevices.add(device);
                }
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.dialogRef = new WeakReference<>(UsbDeviceDialog.newInstance(mainActivity, kind == 3, openDevices));
                break;
            }
        }
    }
}
