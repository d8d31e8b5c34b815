/*
 * Backs the device dialog's list. Positions index devices directly, item ids are the devices' ids,
 * and getView binds each row from its device. openRefs holds weak references, so a device whose
 * reference was cleared no longer counts as open.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallalio.android.usbdualcamera.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The USB devices of the device dialog: product name (or device node) over the vendor and product
 * ids; a device the app has open (one of openRefs) is marked as in use.
 */
public final class DeviceListAdapter extends BaseAdapter {
    public final UsbDeviceDialog dialog;
    public final Context context;
    public final List<UsbDevice> devices;
    public final List<Object> openRefs;

    /**
     * The lists are kept as given and read on every call, so a change made by their owner shows
     * the next time the list is drawn.
     */
    public DeviceListAdapter(UsbDeviceDialog dialog, Context context, List<UsbDevice> devices, List<Object> openRefs) {
        this.dialog = dialog;
        this.context = context;
        this.devices = devices;
        this.openRefs = openRefs;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public UsbDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return devices.get(position).getDeviceId();
    }

    /**
     * A linear scan of openRefs. A cleared reference yields null, and equals(null) is false. Every
     * element must be a WeakReference, or the cast throws.
     */
    public boolean isOpen(UsbDevice device) {
        for (Object ref : openRefs) {
            if (device.equals(((WeakReference) ref).get())) return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full, since both text views are set on every call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.dialog_device_list, parent, false);
        UsbDevice device = getItem(position);
        String name = device.getProductName();
        ((TextView) view.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(name) ? device.getDeviceName() : name);
        // %04X pads to four upper-case hex digits, so vendor 1133 and product 2085 give
        // "VID_046D&PID_0825".
        String ids = String.format(Locale.US, "VID_%04X&PID_%04X", device.getVendorId(), device.getProductId());
        ((TextView) view.findViewById(android.R.id.text2)).setText(isOpen(device) ? ids + " (" + context.getString(R.string.in_use) + ")" : ids);
        return view;
    }
}
