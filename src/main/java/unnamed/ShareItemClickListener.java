package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.widget.CheckBox;

import com.gallalio.android.usbdualcamera.AudioFormatView;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.List;

/**
 * MainActivity's dialogs that hand on two values: kind picks the action, first and second are the
 * values the dialog was built with.
 */
public final class ShareItemClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final int kind;

    public ShareItemClickListener(MainActivity activity, Object first, Object second, int kind) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        USBCameraService service = activity.cameraService;
        switch (kind) {
            case 0:
                // OK of the UVC-issue prompt: a ticked box keeps it from showing again.
                if (((CheckBox) second).isChecked()) {
                    activity.prefs.edit().putBoolean((String) first, true).commit();
                }
                break;
            case 1: {
                // OK of the audio format dialog: a changed format is saved for this device pair
                // and applied by restarting the service, which reopens the devices with it.
                if (service == null) return;
                AudioFormatView view = (AudioFormatView) first;
                FrameSize current = (FrameSize) second;
                Integer bitDepth = (Integer) view.bitSpinner.getSelectedItem();
                Integer sampleRate = (Integer) view.sampleRateSpinner.getSelectedItem();
                Integer channels = (Integer) view.channelSpinner.getSelectedItem();
                FrameSize chosen = new FrameSize(bitDepth != null ? bitDepth : current.bitDepth,
                        sampleRate != null ? sampleRate : current.sampleRate, channels != null ? channels : current.channels);
                if (!chosen.equals(current)) {
                    service.saveAudioSettings(chosen.bitDepth, chosen.sampleRate, chosen.channels);
                    activity.restartService();
                }
                break;
            }
            case 2: {
                // A URL of the server's list: shared as text.
                String url = (String) ((List) first).get(which);
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
                break;
            }
            case 3:
                // A source of the output routing list: its device picker, with Back to the list.
                activity.showAudioDevicePicker((AudioTrack) (which == 0 ? first : second),
                        "\uD83D\uDD09" + activity.getString(which == 0 ? R.string.primary : R.string.secondary), true);
                break;
            case 4: {
                // A push destination: pushing to it stops when it runs, else starts.
                if (service == null) return;
                String url = (String) ((List) first).get(which);
                if (((List) second).contains(url)) {
                    service.stopPublisher(url);
                } else {
                    service.addLivePublisher(url);
                }
                break;
            }
        }
    }
}
