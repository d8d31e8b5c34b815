/*
 * Turns broadcasts from the camera service into changes on MainActivity's screen. Each receiver
 * instance is fixed to one kind. Kind 0 only closes the activity when it sees the finish action.
 * Every other kind reads an integer status and an optional camera index from the intent, then
 * switches on the status to update recording, streaming, server-address, device and dialog views.
 * Statuses without their own case fall into a shared block that first refreshes the camera
 * controls and then handles surfaces, aspect ratio, disconnects and error messages. Almost every
 * path reads state through activity.cameraService, so broadcasts are ignored while that field is
 * null.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One class serves two receivers, and the kind given to the constructor picks which branch
 * onReceive runs.
 */
public final class CameraStatusReceiver extends BroadcastReceiver {
    /**
     * 0 selects the finish-action branch; any other value selects the status-dispatch branch.
     */
    public final int kind;
    /**
     * Every view, preference and service reference touched in onReceive is reached through this
     * activity.
     */
    public final MainActivity activity;

    /**
     * Stores both values as given, without checking them, so an unexpected kind acts the same as
     * any non-zero kind.
     */
    public CameraStatusReceiver(MainActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        TextView textView;
        switch (kind) {
            case 0:
                // The intent's action is only checked in kind 0; the status branch ignores it and
                // looks only at extras.
                String action = intent.getAction();
                // Only this exact action string finishes the activity; any other action is dropped
                // without effect.
                if ("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_finish".equals(action))
                    activity.finish();
                return;
            default:
                // These three guards drop the broadcast when no service is bound, when it has no
                // status extra, or when the activity is already closing, so the handlers below
                // never touch a dismantled UI.
                if (activity.cameraService == null) return;
                if (!intent.hasExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status")) return;
                if (activity.isFinishing()) return;

                int status = intent.getIntExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status", -1);
                // The default of -1 makes a status extra that holds -1 behave the same as a
                // missing one.
                if (status == -1) return;

                // Defaults to -1 when absent. Statuses 21, 18 and 19 use it directly as an array
                // index, so only senders that include a valid index should send those statuses.
                int which = intent.getIntExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx", -1);
                // Read once per broadcast and reused to enable the record and RTMP buttons only
                // while at least one camera is present.
                boolean anyCamera = activity.cameraService.hasAnyCamera();
                switch (status) {
                    case 2:
                        // recording paused or resumed
                        activity.recordPauseButton.setImageResource(activity.cameraService.isRecordingPaused() ? R.drawable.ic_action_resume : R.drawable.ic_action_pause);
                        return;

                    case 0:
                        // recording started
                        ((TextView) activity.findViewById(R.id.textViewRecording)).setText(activity.cameraService.formatElapsedTime());
                        activity.findViewById(R.id.textViewRecording).setVisibility(View.VISIBLE);
                        activity.recordButton.setImageResource(R.drawable.ic_action_record_stop);
                        activity.recordButton.setEnabled(anyCamera);
                        // While the motion detector is running, the pause button stays hidden.
                        // Otherwise the floating menu is opened if it is closed, and then the
                        // pause button is shown.
                        if (activity.cameraService.motionDetector.isRunning())
                            activity.recordPauseButton.setVisibility(View.GONE);
                        else {
                            if (!activity.fabMenu.isOpened()) activity.fabMenu.open(true);
                            activity.recordPauseButton.setVisibility(View.VISIBLE);
                        }
                        // Picks the icon from the service's paused flag, the same test status 2
                        // uses, so the icon matches even if recording begins paused.
                        activity.recordPauseButton.setImageResource(activity.cameraService.isRecordingPaused() ? R.drawable.ic_action_resume : R.drawable.ic_action_pause);
                        return;

                    case 1:
                        // recording stopped
                        ((TextView) activity.findViewById(R.id.textViewRecording)).setText("00:00:00 REC");
                        activity.findViewById(R.id.textViewRecording).setVisibility(View.GONE);
                        activity.recordButton.setImageResource(R.drawable.ic_action_record);
                        activity.recordButton.setEnabled(anyCamera);
                        // Hides the pause button and restores its pause icon, so a later start
                        // begins from the unpaused look.
                        activity.recordPauseButton.setVisibility(View.GONE);
                        activity.recordPauseButton.setImageResource(R.drawable.ic_action_pause);
                        return;

                    case 21:
                        // Locale.US keeps the decimal point a dot on every device. For example, an
                        // fps of 29.97 with the extra text "720p" gives "30.0 FPS 720p". A missing
                        // text extra is printed by String.format as "null".
                        activity.fpsLabels[which].setText(String.format(Locale.US, "%.1f FPS %s", intent.getFloatExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps", 0), intent.getStringExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps_ex")));
                        return;

                    case 23:
                        // Only refreshes the elapsed time, leaving visibility to statuses 0 and 1.
                        textView = activity.findViewById(R.id.textViewRecording);
                        textView.setText(activity.cameraService.formatElapsedTime());
                        return;

                    case 15:
                    case 16:
                    case 17:
                        // motion detection state
                        activity.invalidateOptionsMenu();
                        // Statuses 15 and 17 show the motion indicator. Status 16 hides it and
                        // also re-enables the record button according to camera presence.
                        if (status != 16) {
                            activity.findViewById(R.id.textViewMotionDetection).setVisibility(View.VISIBLE);
                        } else {
                            activity.findViewById(R.id.textViewMotionDetection).setVisibility(View.GONE);
                            activity.recordButton.setEnabled(anyCamera);
                        }
                        return;

                    // Status 9 restores the normal RTMP icon, hides the label and enables the
                    // button only when a camera exists.
                    case 9:
                        activity.rtmpButton.setImageResource(R.drawable.ic_action_rtmp);
                        activity.rtmpLabel.setVisibility(View.GONE);
                        activity.rtmpButton.setEnabled(anyCamera);
                        return;
                    case 8:
                        // Status 8 disables the button outright, whatever anyCamera says, while
                        // the connecting label is shown.
                        activity.rtmpButton.setEnabled(false);
                        activity.rtmpButton.setImageResource(R.drawable.ic_action_rtmp_off);
                        activity.rtmpLabel.setText(R.string.connecting);
                        activity.rtmpLabel.setVisibility(View.VISIBLE);
                        return;
                    case 7:
                        // Status 7 shows the "off" icon with the pushing label, and the button
                        // stays enabled only when a camera is present.
                        activity.rtmpButton.setEnabled(anyCamera);
                        activity.rtmpButton.setImageResource(R.drawable.ic_action_rtmp_off);
                        activity.rtmpLabel.setText(R.string.rtmp_pushing);
                        activity.rtmpLabel.setVisibility(View.VISIBLE);
                        return;
                    case 10:
                        // Status 10 changes only the label text and button state; the icon and
                        // visibility keep whatever earlier statuses set.
                        activity.rtmpButton.setEnabled(anyCamera);
                        activity.rtmpLabel.setText(R.string.reconnecting);
                        return;

                    case 29:
                    case 30:
                        // the request code carries the status back to the activity
                        Intent screenCaptureIntent = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
                        activity.startActivityForResult(screenCaptureIntent, status);
                        return;

                    case 12:
                    case 13:
                        // server addresses changed
                        if (activity.cameraService == null) return;
                        CameraHttpServer server = activity.cameraService.httpServer;
                        // Address views are only filled while the HTTP server is running;
                        // otherwise the broadcast is ignored.
                        if (!server.serverStarted) return;

                        TextView textViewLan = activity.findViewById(R.id.textViewLan);
                        TextView textViewWan = activity.findViewById(R.id.textViewWan);
                        TextView textViewIpv6 = activity.findViewById(R.id.textViewIpv6);
                        TextView textViewWiFiSSID = activity.findViewById(R.id.textViewWiFiSSID);
                        String wifiSsid = "";

                        // The HTTP scheme comes from isHttpsEnabled, but the RTSP scheme comes
                        // from usingCertFiles, so the two are decided independently.
                        String httpScheme = server.isHttpsEnabled() ? "https" : "http";
                        String rtspScheme = server.usingCertFiles ? "rtsps" : "rtsp";
                        int port = server.getHttpPort();
                        if (AppUtils.isWifiApEnabled(activity)) {
                            String ipAddress = MainActivity.getLocalIpAddress();
                            textViewLan.setText(activity.getString(R.string.lan_url) + ": " + String.format(Locale.US, "%s://%s:%d", httpScheme, ipAddress, port));
                            textViewWan.setText(R.string.hotspot_prompt);
                            textViewIpv6.setText(R.string.hotspot_prompt_summary);
                            textViewIpv6.setVisibility(View.VISIBLE);
                            if (server.rtspStreamer.isRunning()) {
                                activity.rtspServerCheckBox.setChecked(true);
                                // The RTSP URL uses the same host as the LAN line with its own
                                // port and the fixed "/live" path.
                                activity.rtspServerCheckBox.setText("RTSP: " + String.format(Locale.US, "%s://%s:%d/live", rtspScheme, ipAddress, server.getRtspPort()));
                            }
                        } else {
                            // Prefers the server's cached network info and only queries the
                            // interfaces when that cache is null. Only the first address of each
                            // family is shown, followed by " ...".
                            SparseArray<List<String>> network = server.networkInfos != null ? server.networkInfos : AppUtils.getLocalIpAddresses(activity);
                            // key 4: IPv4 addresses, key 6: IPv6 addresses
                            if (!network.get(4).isEmpty()) {
                                String ipAddress = network.get(4).get(0);
                                textViewLan.setText(activity.getString(R.string.lan_url) + ": " + String.format(Locale.US, "%s://%s:%d ...", httpScheme, ipAddress, port));
                                // If the stream is running but no IPv4 address exists, the
                                // checkbox keeps its previous text, because the reset below only
                                // happens when the stream is not running.
                                if (server.rtspStreamer.isRunning()) {
                                    activity.rtspServerCheckBox.setChecked(true);
                                    activity.rtspServerCheckBox.setText("RTSP: " + String.format(Locale.US, "%s://%s:%d/live ...", rtspScheme, ipAddress, server.getRtspPort()));
                                }
                            }

                            // The IPv6 line is hidden first and shown again only when an IPv6
                            // address exists, so an address from an earlier broadcast never stays
                            // on screen.
                            textViewIpv6.setVisibility(View.GONE);
                            if (!network.get(6).isEmpty()) {
                                String ipAddress = network.get(6).get(0);
                                // IPv6 literals are wrapped in square brackets so the port
                                // separator is not read as part of the address.
                                textViewIpv6.setText("IPv6: " + String.format(Locale.US, "%s://[%s]:%d ...", httpScheme, ipAddress, port));
                                textViewIpv6.setVisibility(View.VISIBLE);
                            }

                            wifiSsid = activity.getWifiSsid();
                        }

                        // The SSID line needs both a non-empty name and a connected Wi-Fi. In the
                        // hotspot branch wifiSsid is still "", so the line is always hidden there.
                        if (!TextUtils.isEmpty(wifiSsid) && AppUtils.isWifiConnected(activity)) {
                            textViewWiFiSSID.setText("SSID: " + wifiSsid);
                            textViewWiFiSSID.setVisibility(View.VISIBLE);
                        } else {
                            textViewWiFiSSID.setVisibility(View.GONE);
                        }

                        // When RTSP is not running, the checkbox is unchecked and its plain label
                        // restored, undoing any URL set above.
                        if (!server.rtspStreamer.isRunning()) {
                            activity.rtspServerCheckBox.setChecked(false);
                            activity.rtspServerCheckBox.setText(R.string.rtsp_server);
                        }
                        return;

                    case 14:
                        // Status 14 hands the camera layout rebuild to the activity.
                        activity.updateCameraLayout();
                        return;

                    case 25:
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.app_name);
                        int messageId;
                        // The second message applies only to unmerged recording of exactly two
                        // cameras with a displayMode other than 3.
                        if (!activity.cameraService.hasSaveTask() && activity.cameraService.displayMode != 3 && activity.cameraService.getCameraCount() == 2)
                            messageId = R.string.record_error_resolution_too_big2;
                        else
                            messageId = R.string.record_error_resolution_too_big;
                        // Goes through activity.showDialog, not show() directly, unlike statuses
                        // 24, 37 and 38.
                        activity.showDialog(builder.setMessage(messageId).setPositiveButton(android.R.string.ok, null).create());
                        return;

                    case 26:
                        ((TextView) activity.findViewById(R.id.textViewGPS)).setText(activity.cameraService.gpsStatusText);
                        return;

                    case 27:
                        // Statuses 27 and 28 each delegate a single layout refresh to the
                        // activity.
                        activity.updateInternalCameraLayout();
                        return;

                    case 28:
                        activity.layoutScreenView();
                        return;

                    case 35:
                        // let the user pick a sub device of a composite camera
                        if (activity.cameraService != null && activity.prefs.getBoolean("popup_sub_device_dialog", true)) {
                            UVCCamera[] cameras = activity.cameraService.getCameras();
                            // Only camera slots 0 and 1 are checked, and empty slots are skipped.
                            int cameraCount = 2;
                            for (int i = 0; i < cameraCount; i++) {
                                UVCCamera camera = cameras[i];
                                if (camera != null) {
                                    UsbDevice usbDevice = camera.getUsbDevice();
                                    // A device whose key already appears in deviceIdCounts is
                                    // skipped, because indexOfKey returns a negative value only
                                    // when the key is absent.
                                    if (usbDevice != null && USBCameraService.deviceIdCounts.indexOfKey(USBCameraService.deviceKey(usbDevice)) < 0) {
                                        ArrayList<String> subDevices = CaptureSession.getSubDevices(usbDevice);
                                        // A dialog appears only when the device reports more than
                                        // one sub device; with one or none there is nothing to
                                        // choose.
                                        if (subDevices.size() > 1) {
                                            String[] listItems = new String[subDevices.size()];
                                            // Holds 0, so the first sub device is preselected in
                                            // the list.
                                            final int[] i2 = {0};
                                            subDevices.toArray(listItems);
                                            activity.showDialog(new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.select_sub_device)
                                                    .setSingleChoiceItems(listItems, i2[0], new SubDeviceChoiceListener(activity, usbDevice, 3))
                                                    .setPositiveButton(android.R.string.cancel, null)
                                                    .create());
                                            // Returning after the first dialog means at most one
                                            // sub-device dialog is shown per broadcast, even if
                                            // both slots qualify.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    case 32:
                        // The prompt is shown only while the "show_usb_audio_prompt" preference is
                        // true, which is its default.
                        if (activity.prefs.getBoolean("show_usb_audio_prompt", true)) {
                            final View promptView = LayoutInflater.from(activity).inflate(R.layout.dialog_prompt, null);
                            final TextView bodyView = promptView.findViewById(R.id.textView);
                            final CheckBox dontShowBox = promptView.findViewById(R.id.checkBoxDontShow);
                            bodyView.setText(R.string.usb_audio_prompt);
                            AlertDialog audioPromptDialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.usb_audio_prompt_title)
                                    .setCancelable(false)
                                    .setView(promptView)
                                    .setPositiveButton(android.R.string.ok, new DontShowPromptListener(this, 9, dontShowBox))
                                    .create();
                            activity.showDialog(audioPromptDialog);
                        }
                        return;
                    case 24:
                        // Shown directly with show(), so it does not go through the activity's
                        // showDialog.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.not_enough_space_warning)
                                .setPositiveButton(android.R.string.ok, null).create().show();
                        return;
                    case 33:
                        // Requests storage write permission with request code 300, and only when
                        // it is not already granted.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                        return;
                    case 34:
                        // connected device summary
                        activity.uvcPromptInfo.setText(R.string.device_prompt);
                        activity.uvcPromptInfo1.setText(R.string.no_device);
                        activity.uvcPromptInfo2.setText(R.string.no_device);
                        if (activity.cameraService == null || activity.cameraService.deviceManager == null) return;

                        int deviceListSize;
                        // Locks the attached-device list only while its size is read. The
                        // connected count is fetched afterwards without the lock, so the two
                        // numbers are separate snapshots.
                        synchronized (activity.cameraService.deviceManager.attachedDevices) {
                            deviceListSize = activity.cameraService.deviceManager.attachedDevices.size();
                        }
                        int connSize = activity.cameraService.deviceManager.getConnectedCount();
                        try {
                            // One attached device with nothing connected returns early, but the
                            // finally block below still runs first.
                            if (deviceListSize == 1 && connSize == 0) {
                                activity.uvcPromptInfo.setText(R.string.device_connection_prompt_0);
                                activity.uvcPromptInfo1.setText(R.string.device_connection_prompt_0);
                                activity.uvcPromptInfo2.setText(R.string.device_connection_prompt_0);
                                return;
                            }

                            if (deviceListSize > 0) {
                                // d is the number of attached devices that are not connected. With
                                // 3 attached and 1 connected, d is 2 and the prompt_1/prompt_3
                                // strings get (3, 2). With 2 attached and 2 connected, d is 0 and
                                // prompt_2/prompt_4 get 2.
                                int d = deviceListSize - connSize;
                                if (d == 0) {
                                    activity.uvcPromptInfo.setText(activity.getString(R.string.device_connection_prompt_2, deviceListSize));
                                    activity.uvcPromptInfo1.setText(activity.getString(R.string.device_connection_prompt_4, deviceListSize));
                                    activity.uvcPromptInfo2.setText(activity.getString(R.string.device_connection_prompt_4, deviceListSize));
                                } else if (d == deviceListSize) {
                                    activity.uvcPromptInfo.setText(R.string.device_connection_prompt_0);
                                    activity.uvcPromptInfo1.setText(R.string.device_connection_prompt_0);
                                    activity.uvcPromptInfo2.setText(R.string.device_connection_prompt_0);
                                } else {
                                    activity.uvcPromptInfo.setText(activity.getString(R.string.device_connection_prompt_1, deviceListSize, d));
                                    activity.uvcPromptInfo1.setText(activity.getString(R.string.device_connection_prompt_3, deviceListSize, d));
                                    activity.uvcPromptInfo2.setText(activity.getString(R.string.device_connection_prompt_3, deviceListSize, d));
                                }
                            }
                        } finally {
                            // Runs on every exit from the try, including the early return. It
                            // dismisses the held dialog only when it is a UsbDeviceDialog and then
                            // clears the reference, leaving other dialog types open. The return at
                            // the service null check happens before the try, so it skips this
                            // step.
                            DialogInterface dialog = (DialogInterface) AppUtils.getReferent(activity.dialogRef);
                            if (dialog instanceof UsbDeviceDialog) {
                                dialog.dismiss();
                                activity.dialogRef = null;
                            }
                        }
                        return;

                    case 37:
                        String errorMsg = intent.getStringExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_msg");
                        // A missing or empty message produces no dialog. Otherwise the dialog can
                        // only be closed through its OK button.
                        if (!TextUtils.isEmpty(errorMsg)) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(errorMsg)
                                    .setNegativeButton(android.R.string.ok, null)
                                    .setCancelable(false)
                                    .create().show();
                        }
                        return;

                    case 38:
                        // The "learn more" button is wired to BroadcastActionListener with kind 1;
                        // OK only closes the dialog.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.easycap_prompt)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, null)
                                .setNegativeButton(R.string.learn_more, new BroadcastActionListener(this, 1))
                                .create().show();
                        return;

                    case 4:
                        CameraHttpServer cameraHttpServer = activity.cameraService.httpServer;
                        ((Button) activity.findViewById(R.id.buttonClient)).setText(activity.getString(R.string.client, cameraHttpServer.mjpegClients.size() + cameraHttpServer.flvClients.size() + cameraHttpServer.opusClients.size() + cameraHttpServer.sessionCount));
                        return;

                    case 3:
                        // server started
                        activity.findViewById(R.id.server_content).setVisibility(activity.fullScreen ? View.GONE : View.VISIBLE);
                        ((FloatingActionButton) activity.findViewById(R.id.floating_action_server)).setImageResource(R.drawable.ic_action_server_off);
                        ((Button) activity.findViewById(R.id.buttonClient)).setText(activity.getString(R.string.client, 0));
                        // Applies from Android O onward, and only on Wi-Fi without fine-location
                        // permission. showPromptOnce is keyed by the
                        // "show_location_permission_ssid" preference, and its action goes to
                        // BroadcastActionListener with kind 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppUtils.isWifiConnected(activity) &&
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            activity.showPromptOnce(activity.getString(R.string.location_permission_ssid_prompt), new BroadcastActionListener(this, 0), "show_location_permission_ssid");
                        return;

                    case 11:
                        // server stopped
                        activity.findViewById(R.id.server_content).setVisibility(View.GONE);
                        ((FloatingActionButton) activity.findViewById(R.id.floating_action_server)).setImageResource(R.drawable.ic_action_server);
                        ((TextView) activity.findViewById(R.id.textViewLan)).setText("");
                        ((TextView) activity.findViewById(R.id.textViewIpv6)).setText("");
                        ((TextView) activity.findViewById(R.id.textViewWan)).setText(R.string.upnp_init);
                        activity.rtspServerCheckBox.setChecked(false);
                        return;

                    case 5:
                        CameraHttpServer http = activity.cameraService.httpServer;
                        // The WAN line is updated only while the server runs. Red text plus a long
                        // toast mean the UPnP manager has no external address; otherwise the text
                        // is white.
                        if (http.serverStarted) {
                            TextView tv = activity.findViewById(R.id.textViewWan);
                            tv.setText(activity.getString(R.string.wan_url) + ": " + http.getServerUrl() + " ...");
                            if (http.upnpManager.externalAddress == null) {
                                tv.setTextColor(Color.RED);
                                Toast.makeText(activity, R.string.wan_unavailable_prompt, Toast.LENGTH_LONG).show();
                            } else
                                tv.setTextColor(Color.WHITE);
                        }
                        return;

                    case 6:
                        ((TextView) activity.findViewById(R.id.textViewWan)).setText(AppUtils.isWifiApEnabled(context) ? R.string.hotspot_prompt : R.string.upnp_unable);
                        return;

                    default:
                        // Every status without its own case lands here, including unknown ones.
                        // The camera controls and camera state are refreshed before the inner
                        // switch, whose own default simply returns.
                        View cameraControl = activity.findViewById(R.id.cameraControl);
                        // With no camera, the controls are hidden. Otherwise the ad container is
                        // shown exactly when the camera controls are not.
                        if (!anyCamera) activity.showCameraControls(0, false);
                        else activity.findViewById(R.id.adcontainer).setVisibility(cameraControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        activity.updateCameraState(anyCamera);
                        switch (status) {
                            case 18: {
                                // preview surface ready
                                activity.cameraSurfaceListeners[which].releaseSurface();
                                if (activity.cameraService.getCameras()[which] == null && (which != 0 || activity.cameraService.superCamera == null))
                                    return;
                                ZoomableTextureView cameraView = activity.cameraViews[which];
                                // An existing Surface on the view is reused. A new one is built
                                // only from a non-null SurfaceTexture, so the service can still
                                // receive null if neither exists yet.
                                if (cameraView.surface == null) {
                                    SurfaceTexture surfaceTexture = cameraView.getSurfaceTexture();
                                    if (surfaceTexture != null) cameraView.surface = new Surface(surfaceTexture);
                                }
                                activity.cameraService.setPreviewSurface(which, cameraView.surface);
                                double aspectRatioValue = activity.getAspectRatioValue();
                                for (ZoomableTextureView zoomableTextureView : activity.cameraViews)
                                    zoomableTextureView.setAspectRatio(aspectRatioValue, activity.aspectRatio == -1.0);
                                activity.enterPipIfActive();
                                activity.updateInternalCameraLayout();
                                return;
                            }

                            case 19:
                                // Status 19 releases the slot's surface without attaching a new
                                // one, then lets the activity re-check picture-in-picture.
                                activity.cameraSurfaceListeners[which].releaseSurface();
                                activity.enterPipIfActive();
                                return;

                            case 20: {
                                double aspectRatioValue = activity.getAspectRatioValue();
                                for (ZoomableTextureView zoomableTextureView : activity.cameraViews)
                                    zoomableTextureView.setAspectRatio(aspectRatioValue, activity.aspectRatio == -1.0);
                                return;
                            }

                            case 22:
                                // a camera was disconnected
                                if (activity.cameraService.getCameraCount() != 0) return;
                                if (activity.prefs.getBoolean("exit_after_disconnect", false)) {
                                    // exitRequested is cleared even if the activity is already
                                    // finishing. The service reference is dropped before finish(),
                                    // so later broadcasts stop at the service null check.
                                    activity.exitRequested = false;
                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                        activity.cameraService = null;
                                        activity.finish();
                                    }
                                } else {
                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                        // Shows the ad if one is already loaded, otherwise starts
                                        // loading one. The dialog is dismissed even when the
                                        // activity is finishing or destroyed.
                                        if (activity.interstitialAd != null) activity.interstitialAd.show(activity);
                                        else activity.loadInterstitialAd();
                                    }
                                    activity.dismissDialog();
                                }
                                return;

                            case 31:
                                String statusMsg = intent.getStringExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_msg");
                                String extraInfo = intent.getStringExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_extra_info");
                                // Only whether extraInfo is present matters; its text is not
                                // shown. When present, the dialog cannot be cancelled and gets a
                                // neutral reset button handled by ContextDialogListener with kind
                                // 1.
                                if (extraInfo != null) {
                                    activity.showDialog(new AlertDialog.Builder(activity)
                                            .setTitle(R.string.app_name)
                                            .setMessage(statusMsg)
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setNeutralButton(R.string.reset_camera_resolution, new ContextDialogListener(1, activity))
                                            .create());
                                    return;
                                }
                                activity.showDialog(new AlertDialog.Builder(activity)
                                        .setTitle(R.string.app_name)
                                        .setMessage(statusMsg)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create());
                                return;

                            case 36:
                                // Status 36 passes the fixed tag "permission" to the activity's
                                // UVC issue display.
                                activity.showUvcPermissionIssue("permission");
                                return;

                            default:
                                return;
                        }
                }
        }
    }
}
