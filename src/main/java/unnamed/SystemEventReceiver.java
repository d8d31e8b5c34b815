/*
 * Receives system broadcasts for a target object and picks its handling by the kind given at
 * construction; only kind 3 has a branch, and other kinds ignore every intent. For kind 3 the
 * target is a CaptureSession, and three USB intents are handled: the session's permission-result
 * action, device attach and device detach. Attach runs the filter checks and list updates under
 * the session's lock, then calls handleAttach and posts a DeviceAttachTask to the session's
 * handler. Detach removes and closes the device's stored state and reports the detach.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

public final class SystemEventReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive; for kind 3, target must be a CaptureSession or the casts
     * throw ClassCastException.
     */
    public final int kind;
    public final Object target;

    public SystemEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Each kind handles a different system broadcast for its target.
    @Override  // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        boolean granted;
        int kind = this.kind;
        boolean accepted = true;
        // Stays empty when the detached device has no recorded state.
        String detachedName = "";
        switch(kind) {
            case 3: {
                // A released session ignores every broadcast.
                if(((CaptureSession)this.target).released) {
                    return;
                }

                String action = intent.getAction();
                if(((CaptureSession)this.target).permissionAction.equals(action)) {
                    synchronized(((CaptureSession)this.target)) {
                        UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                        if(device != null) {
                            // A missing permission extra counts as denied.
                            granted = intent.getBooleanExtra("permission", false);
                            if(granted) {
                                ((CaptureSession)this.target).onPermissionGranted(device);
                            }
                            else {
                                ((CaptureSession)this.target).onPermissionDenied(device);
                            }
                        }

                        // Returning here keeps a permission intent, even one without a device,
                        // from reaching the attach and detach checks.
                        return;
                    }
                }

                if("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                    if(device == null) {
                        return;
                    }

                    CaptureSession session = (CaptureSession)this.target;
                    synchronized(session) {
                        // A device already in the list is ignored, so repeated attach broadcasts
                        // do not trigger handleAttach twice.
                        if(((CaptureSession)this.target).attachedDevices.contains(device)) {
                            return;
                        }

                        added: {
                            // With no filters any device is accepted; otherwise isSupported
                            // accepts it directly, and only unsupported devices go through the
                            // filters.
                            if(((CaptureSession)this.target).deviceFilters.isEmpty()) {
                                ((CaptureSession)this.target).attachedDevices.add(device);
                            }
                            else if(!CaptureSession.isSupported(device)) {
                                ArrayList filters = ((CaptureSession)this.target).deviceFilters;
                                int size = filters.size();
                                // Null filters are skipped. Example: with filters [exclude A,
                                // include B], a device matching both stops at A and is rejected; a
                                // device matching neither also falls through to the rejection.
                                for(int index = 0; index < size; ++index) {
                                    DeviceFilter filter = (DeviceFilter)filters.get(index);
                                    if(filter == null || !filter.matches(device)) {
                                        continue;
                                    }

                                    // The first matching filter decides: accept unless it is an exclusion.
                                    if(!filter.exclude) {
                                        ((CaptureSession)this.target).attachedDevices.add(device);
                                        break added;
                                    }

                                    break;
                                }

                                accepted = false;
                            }
                            else {
                                ((CaptureSession)this.target).attachedDevices.add(device);
                            }
                        }
                    }

                    if(accepted) {
                        ((CaptureSession)this.target).handleAttach(device, ((CaptureSession)this.target).getDeviceInfo(device));
                        // Checked again after handleAttach so no task is posted for a session
                        // released in the meantime.
                        if(((CaptureSession)this.target).released) {
                            return;
                        }

                        ((CaptureSession)this.target).handler.post(new DeviceAttachTask(((CaptureSession)this.target), device, 2));
                    }

                    return;
                }

                if(!"android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    return;
                }

                UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                if(device == null) {
                    return;
                }

                // With no stored state nothing is closed, but the detach is still reported, with
                // an empty name.
                DeviceState state = (DeviceState)((CaptureSession)this.target).deviceStates.remove(device);
                if(state != null) {
                    detachedName = state.descriptor.productName;
                    state.close();
                }

                CaptureSession.notifyDetached(((CaptureSession)this.target), device, detachedName);
                return;
            }
        }
    }
}
