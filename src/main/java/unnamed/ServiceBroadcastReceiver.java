/*
 * Handles three broadcasts for the camera service, the case picked by the mode given at
 * construction. Mode 0 stops recording. Mode 1 turns battery extras into a percentage plus a
 * charging suffix and stores that text in the service's activeKey. Any other mode acts on
 * media-button releases, mapping the key to an action number, mostly from string preferences:
 * action 1 toggles recording, 2 takes a burst of snapshots, and any other value does nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

public final class ServiceBroadcastReceiver extends BroadcastReceiver {
    public final USBCameraService service;
    public final int mode;

    public ServiceBroadcastReceiver( USBCameraService service,     int i) {
        super();
        mode=i;
        this.service = service;
    }

    @Override
    public final void onReceive(    Context context,     Intent intent) {
        switch(mode){
            case 0:
                USBCameraService service1 = this.service;
                service1.stopRecording(false);
                return;
            case 1:
                if (intent != null) {
                    String batteryStatus = "";
                    // Missing extras default to level 0 and scale 100, so an intent without them
                    // reads as 0%.
                    int batteryLevel = intent.getIntExtra("level", 0);
                    int batteryScale = intent.getIntExtra("scale", 100);
                    int batteryState = intent.getIntExtra("status", -1);
                    int batteryPlugType = intent.getIntExtra("plugged", -1);
                    // Status 2 means charging; plug types 1, 2 and 4 are AC, USB and wireless, and
                    // any other plug type leaves the suffix empty.
                    if (batteryState == 2) {
                        if (batteryPlugType == 1) {
                            batteryStatus = this.service.getString(R.string.osd_battery_charge_ac);
                        } else if (batteryPlugType == 2) {
                            batteryStatus = " \u26a1USB";
                        } else if (batteryPlugType == 4) {
                            batteryStatus = this.service.getString(R.string.osd_battery_charge_wireless);
                        }
                    }
                    // Integer division truncates: level 45 of scale 50 gives 45 * 100 / 50 = 90,
                    // and level 1 of scale 3 gives 33.
                    this.service.activeKey = this.service.getString(R.string.osd_battery, batteryLevel * 100 / batteryScale, batteryStatus);
                    return;
                }
                return;
            default:
                KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Action 1 is key-up, so each press acts once, on release.
                if (keyEvent != null && keyEvent.getAction() == 1) {
                    int actionKey = 0;
                    // 79, 85 and 127 are headset hook, play/pause and pause; 87 and 88 are next
                    // and previous; 126 is play. 130, the record key, always maps to action 1
                    // without a preference, and any other key is ignored.
                    switch (keyEvent.getKeyCode()) {
                        case 79:
                        case 85:
                        case 127:
                            // The setting is kept as a string defaulting to "0", which yields no
                            // action.
                            actionKey = AppUtils.parseIntOrDefault(0, this.service.prefs.getString("media_button_control", "0"));
                            break;
                        case 87:
                            actionKey = AppUtils.parseIntOrDefault(0, this.service.prefs.getString("media_next_button_control", "0"));
                            break;
                        case 88:
                            actionKey = AppUtils.parseIntOrDefault(0, this.service.prefs.getString("media_prev_button_control", "0"));
                            break;
                        case 126:
                            actionKey = AppUtils.parseIntOrDefault(0, this.service.prefs.getString("media_button_control", "0"));
                            break;
                        case 130:
                            actionKey = 1;
                            break;
                        default:
                            return;
                    }
                    if (actionKey != 0) {
                        if (actionKey != 1) {
                            if (actionKey == 2) {
                                // Snapshots run only when both service checks pass; otherwise the
                                // press is ignored.
                                if (this.service.checkStoragePermission() && this.service.hasAnyCamera()) {
                                    this.service.vibrate(300);
                                    // Takes one snapshot per count, so a count of 0 or less
                                    // takes none.
                                    int noneaction = this.service.prefs.getInt("number_of_continuous_shooting_int", 1);
                                    while (noneaction > 0) {
                                        noneaction--;
                                        this.service.takeSnapshot(false);
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if (this.service.cameraBusy || this.service.motionDetector.isRunning() || this.service.getCameraCount() <= 0) {
                            return;
                        } else {
                            if (this.service.isRecording()) {
                                this.service.stopRecording(false);
                                this.service.vibrate(1000);
                                return;
                            } else if (this.service.startRecording(false)) {
                                // The pattern waits 0 ms, vibrates 500, pauses 500 and vibrates
                                // 500; repeat index -1 plays it once. It plays only when the
                                // vibration_feedback preference is on (default true) and a
                                // vibrator is present.
                                long[] audioSample = new long[]{0, 500, 500, 500};
                                Vibrator vibrator;
                                if (this.service.prefs.getBoolean("vibration_feedback", true) && (vibrator = (Vibrator) this.service.getSystemService("vibrator")) != null && vibrator.hasVibrator()) {
                                    vibrator.vibrate(audioSample, -1);
                                    return;
                                }
                                return;
                            } else {
                                return;
                            }
                        }
                    }
                    return;
                }
                return;
        }
    }
}
