/*
 * Shows a dialog fragment that lists USB devices for the user to choose from. `newInstance`
 * records the mode and weak references to the given devices, then shows the fragment. `onAttach`
 * takes a device list from the host activity's camera service and builds the adapter, which
 * `onCreateDialog` then uses to build the alert. Cancelling clears the host's `dialogRef`, and
 * `supportedOnly` chooses both the neutral button label and the listener code attached to it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UsbDeviceDialog extends DialogFragment implements DialogInterface {

    public CaptureSession usbCameraController;
    public DeviceListAdapter deviceAdapter;
    /**
     * Weak references let the dialog refer to the given devices without keeping them alive. The
     * adapter receives this same list.
     */
    public final ArrayList<Object> deviceRefs = new ArrayList<>();
    public boolean supportedOnly = false;

    /**
     * Returns null if `act` is null or if `show` throws, for example after the activity has saved
     * its state. Otherwise it returns the fragment, already shown. An empty list leaves
     * `deviceRefs` empty.
     */
    public static UsbDeviceDialog newInstance(Activity act, boolean supportedOnly, ArrayList<UsbDevice> usbDeviceList) {
        if (act == null) return null;
        final UsbDeviceDialog fragment = new UsbDeviceDialog();
        // The fields set below live only on this instance and not in the arguments bundle. A
        // fragment that the system recreates therefore starts with `supportedOnly` false and no
        // device references.
        fragment.setArguments(new Bundle());
        fragment.supportedOnly = supportedOnly;
        fragment.deviceRefs.clear();
        for (UsbDevice device : usbDeviceList) {
            fragment.deviceRefs.add(new WeakReference<>(device));
        }
        try {
            fragment.show(act.getFragmentManager(), "");
        } catch (Exception e) {
            return null;
        }
        return fragment;
    }

    /**
     * Dismisses the fragment. Unlike a cancel by back key or outside touch, this path does not
     * pass through `onCancel`, so `dialogRef` is left unchanged.
     */
    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // If the host is not a `DeviceHost`, or has no service or device manager, the adapter
            // stays null and `onCreateDialog` shows the no-device message.
            if (!(activity instanceof DeviceHost)) return;
            final USBCameraService cameraService = ((MainActivity) activity).cameraService;
            usbCameraController = cameraService != null ? cameraService.deviceManager : null;
            if (usbCameraController == null) return;
            final ArrayList devices;
            // `attachedDevices` is copied while its lock is held, so the adapter gets a snapshot
            // that later changes to the shared list do not affect.
            if (supportedOnly) {
                synchronized (usbCameraController.attachedDevices) {
                    devices = new ArrayList<>(usbCameraController.attachedDevices);
                }
            } else {
                devices = usbCameraController.getSupportedDevices();
            }
            deviceAdapter = new DeviceListAdapter(this, activity, devices, deviceRefs);
        } catch (Exception e) {
            // the adapter stays unset and the dialog shows that no device was found
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        final Activity activity = getActivity();
        if (activity instanceof DeviceHost) {
            ((MainActivity) activity).dialogRef = null;
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity == null) return null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.select)
                .setPositiveButton(android.R.string.cancel, new DeviceDialogClickListener(this, 0));
        // A missing or empty adapter shows `no_device` instead of a list. Passing -1 means that no
        // item starts out checked.
        if (deviceAdapter != null && deviceAdapter.devices.size() != 0) {
            builder.setSingleChoiceItems(deviceAdapter, -1, new DeviceDialogClickListener(this, 1));
        } else {
            builder.setMessage(R.string.no_device);
        }
        if (supportedOnly) {
            builder.setNeutralButton(R.string.supported_devices, new DeviceDialogClickListener(this, 2));
        } else {
            builder.setNeutralButton(R.string.all_devices, new DeviceDialogClickListener(this, 3));
        }
        final Dialog dialog = builder.create();
        // Both the back key and a touch outside the dialog cancel it, which runs `onCancel` and
        // clears the host's `dialogRef`.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
