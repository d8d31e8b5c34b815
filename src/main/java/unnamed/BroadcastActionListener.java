package unnamed;

import android.Manifest;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.gallalio.android.usbdualcamera.MainActivity;

/**
 * Buttons of the dialogs the status receiver shows, chosen by kind. Kind 0: OK of the Wi-Fi name
 * prompt asks for the location permission (the result, request 301, shows the name). Kind 1:
 * "learn more" of the EasyCap prompt searches the web for such grabbers and UVC.
 */
public final class BroadcastActionListener implements DialogInterface.OnClickListener {
    public final CameraStatusReceiver receiver;
    public final int kind;

    public BroadcastActionListener(CameraStatusReceiver receiver, int kind) {
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = receiver.activity;
        switch (kind) {
            case 0:
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 301);
                break;
            case 1:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "EasyCap UVC video grabber"));
                } catch (Exception ignored) {
                    // No app handles web searches.
                }
                break;
        }
    }
}
