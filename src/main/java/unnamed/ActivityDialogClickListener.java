/*
 * Runs one action in MainActivity when a dialog button is pressed, choosing the action by the
 * actionId given at construction. The actions include finishing the activity with or without
 * releasing cameras, setting exitRequested, opening the app's details settings, and requesting
 * storage or notification permission. Others open a store or web page, launch another package's
 * launcher activity, or save mix volumes to preferences. The which argument is only passed on to
 * showCameraControls, and the dialog is only passed to AppUtils.setDialogShowing.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import org.json.JSONObject;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Every id from 0 through 22 has its own case; any other value goes to the default, which
     * calls openSettings with null.
     */
    public final int actionId;

    public ActivityDialogClickListener(MainActivity activity, int id) {
        this.actionId = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.actionId) {
            case 15:
                this.activity.cameraService.stopPublisher(null);
                break;
            case 13:
                // Motion detection starts only while the activity holds a camera service;
                // otherwise the press does nothing.
                USBCameraService service = this.activity.cameraService;
                if (service != null) {
                    service.startMotionDetection();
                }
                break;
            case 11:
                USBCameraService service2 = this.activity.cameraService;
                if (service2 != null) {
                    // The pressed button index is forwarded, but only while a camera service
                    // exists.
                    this.activity.showCameraControls(which, true);
                }
                break;
            case 10:
                this.activity.showDeviceInfos();
                break;
            case 9:
                this.activity.exitToBackground();
                break;
            case 2:
                // Launches a fixed launcher activity in another package, then releases the cameras
                // and finishes. If startActivity throws, for example because no activity matches,
                // the exception is swallowed and this activity stays open.
                try {
                    boolean startupPromptShown = MainActivity.startupPromptShown;
                    Intent intent2 = new Intent("android.intent.action.MAIN");
                    intent2.addCategory("android.intent.category.LAUNCHER");
                    intent2.addFlags(268435456);
                    intent2.setClassName("com.examplesoft.android.usbdualcamerapro", "com.gallalio.android.usbdualcamera.MainActivity");
                    this.activity.startActivity(intent2);
                    this.activity.releaseCameras();
                    this.activity.finish();
                    break;
                } catch (Exception ignored) {
                    break;
                }
            case 17:
                // Cases 17 and 8 do the same thing: they clear exitRequested, release the cameras
                // and finish.
                this.activity.exitRequested = false;
                this.activity.releaseCameras();
                this.activity.finish();
                break;
            case 12:
                // Cases 12 and 20 set exitRequested and finish without calling releaseCameras
                // here; case 7 only finishes.
                this.activity.exitRequested = true;
                this.activity.finish();
                break;
            case 7:
                this.activity.finish();
                break;
            case 8:
                this.activity.exitRequested = false;
                this.activity.releaseCameras();
                this.activity.finish();
                break;
            case 4:
                // Opens the store listing, falling back to the web page when no store app handles it
                try {
                    String marketLink = "market://details?id=com.examplesoft.android.WebCam";
                    Uri marketUri = Uri.parse(marketLink);
                    Intent intent3 = new Intent("android.intent.action.VIEW", marketUri);
                    intent3.addFlags(268435456);
                    this.activity.startActivity(intent3);
                    break;
                } catch (Exception ignored) {
                    // Reached only if the first startActivity throws; an exception from this
                    // second attempt is not caught here.
                    String storeLink = "https://play.google.com/store/apps/details?id=com.examplesoft.android.WebCam";
                    Uri storeUri = Uri.parse(storeLink);
                    Intent intent4 = new Intent("android.intent.action.VIEW", storeUri);
                    intent4.addFlags(268435456);
                    this.activity.startActivity(intent4);
                    break;
                }
            case 0:
                MainActivity.openProStore(this.activity);
                break;
            case 20:
                this.activity.exitRequested = true;
                this.activity.finish();
                break;
            case 3:
                // Opens a fixed web page in a viewing app, ignoring any failure to start it.
                try {
                    boolean startupPromptShown2 = MainActivity.startupPromptShown;
                    String issueLink = "https://issuetracker.google.com/issues/145082934";
                    Uri issueUri = Uri.parse(issueLink);
                    Intent intent5 = new Intent("android.intent.action.VIEW", issueUri);
                    this.activity.startActivity(intent5);
                    break;
                } catch (Exception ignored) {
                    break;
                }
            case 22:
                // Cases 22 and 5 both open this app's details page in system settings; case 5 then
                // also finishes the activity.
                Intent intent6 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent6.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
                this.activity.startActivity(intent6);
                break;
            case 5:
                Intent intent7 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent7.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
                this.activity.startActivity(intent7);
                this.activity.finish();
                break;
            case 21:
                MainActivity mainActivity = this.activity;
                // The request code 300 comes back with the permission result, so the activity can
                // tell this request apart from others.
                ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 300);
                break;
            case 14:
                // The notification permission is requested only on API 33 or later; on older
                // versions this press does nothing.
                if (Build.VERSION.SDK_INT >= 33) {
                    MainActivity mainActivity2 = this.activity;
                    ActivityCompat.requestPermissions(mainActivity2, new String[]{"android.permission.POST_NOTIFICATIONS"}, 302);
                    break;
                }
                break;
            case 6:
                // Stores the current mix volumes under the key of the current device
                USBCameraService cameraService = this.activity.cameraService;
                String deviceKey = cameraService.getDevicePairKey();
                if (deviceKey != null) {
                    try {
                        String settingsKey = "com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_mix_volume_settings";
                        SharedPreferences sharedPreferences = cameraService.prefs;
                        // Existing settings are loaded as a JSON object keyed by device. If the
                        // stored text can't be parsed, an empty object is used instead, which
                        // drops any earlier entries.
                        String string = sharedPreferences.getString(settingsKey, "");
                        JSONObject settings = new JSONObject();
                        try {
                            settings = new JSONObject(string);
                        } catch (Exception ignored) {
                        }
                        JSONObject volumes = new JSONObject();
                        volumes.put("usbAudioMixVolume", cameraService.micVolume);
                        volumes.put("usbAudioSecondaryMixVolume", cameraService.usbAudioSecondaryMixVolume);
                        volumes.put("builtInMicMixVolume", cameraService.builtInMicMixVolume);
                        volumes.put("audioOutputMixVolume", cameraService.outputMixGain);
                        // Replaces only this device's entry and keeps the entries of other
                        // devices; commit writes synchronously before the dialog handler returns.
                        settings.put(deviceKey, volumes);
                        String saveKey = "com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_mix_volume_settings";
                        SharedPreferences.Editor edit = cameraService.prefs.edit();
                        edit.putString(saveKey, settings.toString());
                        edit.commit();
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                }
                break;
            case 1:
                SharedPreferences.Editor editor = this.activity.prefs.edit();
                // Records that the device-removal warning was shown, written synchronously with
                // commit.
                editor.putBoolean("remove_device_warning_shown", true);
                editor.commit();
                break;
            case 19:
                // Marks the dialog through AppUtils before opening the rtmp_addr_mgr settings
                // section; case 16 opens the same section without touching the dialog.
                AppUtils.setDialogShowing(dialog, true);
                this.activity.openSettings("rtmp_addr_mgr");
                break;
            case 18:
                this.activity.showAudioRouting();
                break;
            case 16:
                this.activity.openSettings("rtmp_addr_mgr");
                break;
            default:
                this.activity.openSettings(null);
                break;
        }
    }
}
