package unnamed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.ArrayList;

/**
 * MainActivity's dialog buttons and list picks that carry a value: kind picks the action, target
 * is the activity (kind 8: the audio track) and extra the value the dialog was built with.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;
    public final Object extra;

    public DialogClickListener(Object target, int kind, Object extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // A device of the device-infos list: its details, with Back to the list.
                MainActivity activity = (MainActivity) target;
                activity.showDeviceInfo((DeviceInfo) ((ArrayList) extra).get(which), true);
                break;
            }
            case 1:
                // OK of the permission prompt: the result comes back under 201.
                ActivityCompat.requestPermissions((MainActivity) target, (String[]) extra, 201);
                break;
            case 2: {
                // Yes of the restart prompt: the same path openSettings takes without a camera.
                MainActivity activity = (MainActivity) target;
                activity.releaseCameras();
                activity.stopService(new Intent(activity, USBCameraService.class));
                activity.serviceBound = false;
                activity.startActivityForResult((Intent) extra, 0);
                break;
            }
            case 3: {
                // Copies the camera's USB device tree as text.
                MainActivity activity = (MainActivity) target;
                String tree = TextUtils.join("\n", CaptureSession.deviceTree(((UVCCamera) extra).getUsbDevice()));
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.copy_device_tree), tree));
                }
                break;
            }
            case 4: {
                // Audio input routing: the picked device becomes the preferred input of the
                // service and of the recorders running now, and is stored for the next start.
                MainActivity activity = (MainActivity) target;
                USBCameraService service = activity.cameraService;
                if (service != null) {
                    AudioDeviceInfo device = ((AudioDeviceInfo[]) extra)[which];
                    service.audioInputDevice = device;
                    service.prefs.edit().putInt("last_audio_input_device_type", device.getType())
                            .putInt("last_audio_input_device_id", device.getId()).apply();
                    AudioRecord micRecord = service.micRecord;
                    if (micRecord != null) micRecord.setPreferredDevice(device);
                    AudioRecord mixRecord = service.mixRecord;
                    if (mixRecord != null) mixRecord.setPreferredDevice(device);
                }
                dialog.dismiss();
                break;
            }
            case 5:
                // Cancel of the add-destination dialog, which a refused entry kept open.
                AppUtils.setDialogShowing(dialog, true);
                dialog.dismiss();
                break;
            case 6: {
                // Add of the push-destination manager: the editor's entry is saved by
                // MenuClickListener 2, which keeps the dialog open while the entry is incomplete.
                MainActivity activity = (MainActivity) target;
                LiveUrlEditorView editorView = new LiveUrlEditorView(activity);
                activity.showDialog(new AlertDialog.Builder(activity)
                        .setTitle(R.string.add)
                        .setView(editorView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.add, new MenuClickListener(2, activity, editorView, extra))
                        .setNegativeButton(android.R.string.cancel, new DialogClickListener(activity, 5, null))
                        .setNeutralButton(R.string.settings, new ActivityDialogClickListener(activity, 19))
                        .create());
                break;
            }
            case 7: {
                // "I don't need": the prompt keyed by this preference is not shown again.
                MainActivity activity = (MainActivity) target;
                activity.prefs.edit().putBoolean((String) extra, false).commit();
                break;
            }
            case 8: {
                // Audio output routing: entry 0 is the system default, device i is entry i + 1.
                AudioTrack track = (AudioTrack) target;
                track.setPreferredDevice(which == 0 ? null : ((AudioDeviceInfo[]) extra)[which - 1]);
                dialog.dismiss();
                break;
            }
        }
    }
}
