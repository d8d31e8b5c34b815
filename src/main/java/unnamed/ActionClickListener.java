/*
 * Handles taps on the main activity's controls, each instance bound to one action code that
 * selects a branch of onClick. Every branch except the full-screen toggle and the settings
 * fallback first reads the activity's cameraService and does nothing when it is null, so taps
 * before the service is set are ignored. The address and client branches also need the service's
 * httpServer to exist and be started. Dialogs go through mainActivity.showDialog, except the
 * prompt shown when there are no push URLs.
 */
package unnamed;

import android.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 7 pick a specific control; any other value opens settings.
     */
    public final int action;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                boolean statusFlag = MainActivity.startupPromptShown;
                mainActivity.toggleFullScreen();
                return;
            case 1:
                // Lists the loaded push URLs with the currently publishing ones passed in
                // alongside. The add button and the list taps are handled by the given listeners.
                USBCameraService pushService = mainActivity.cameraService;
                if (pushService != null) {
                    CameraHttpServer cameraHttpServer = pushService.httpServer;
                    ArrayList pushUrls = UrlListAdapter.loadUrls(mainActivity);
                    if (!pushUrls.isEmpty()) {
                        ArrayList activeUrls = cameraHttpServer.getPublisherUrls();
                        UrlListAdapter urlListAdapter = new UrlListAdapter(mainActivity, pushUrls, activeUrls);
                        AlertDialog.Builder neutralButton = new AlertDialog.Builder(mainActivity).setTitle(R.string.rtmp_addr_mgr_title).setAdapter(urlListAdapter, new ShareItemClickListener(mainActivity, pushUrls, activeUrls, 4)).setPositiveButton(android.R.string.cancel, null).setNeutralButton(R.string.add, new DialogClickListener(mainActivity, 6, urlListAdapter));
                        // The stop-push button is offered only while at least one URL is
                        // publishing.
                        if (!activeUrls.isEmpty()) {
                            neutralButton.setNegativeButton(R.string.stop_push, new ActivityDialogClickListener(mainActivity, 15));
                        }
                        mainActivity.showDialog(neutralButton.create());
                        return;
                    }
                    // With no URLs loaded, this dialog is shown directly rather than through
                    // showDialog, and offers a shortcut to settings.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle(R.string.rtmp_push).setMessage(R.string.rtmp_push_error_prompt).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.settings, new ActivityDialogClickListener(mainActivity, 16)).create().show();
                    return;
                }
                return;
            case 2:
                if (mainActivity.cameraService != null) {
                    // Disables the tapped view before toggling motion recording; nothing in this
                    // branch enables it again.
                    view.setEnabled(false);
                    mainActivity.cameraService.toggleMotionRecording();
                    return;
                }
                return;
            case 3:
                USBCameraService pauseService = mainActivity.cameraService;
                if (pauseService != null) {
                    // Pausing is refused with a toast while motion detection runs.
                    if (pauseService.motionDetector.isRunning()) {
                        Toast.makeText(mainActivity, R.string.pause_failed, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // pause the encoders of both cameras
                        CameraRecorder firstMuxer = pauseService.recorder;
                        // Either recorder may be absent and each of its encoders may be null, so
                        // every level is checked before togglePause is called.
                        if (firstMuxer != null) {
                            BaseEncoder videoEncoder = firstMuxer.videoEncoder;
                            if (videoEncoder != null) {
                                videoEncoder.togglePause();
                            }
                            BaseEncoder audioEncoder = firstMuxer.audioEncoder;
                            if (audioEncoder != null) {
                                audioEncoder.togglePause();
                            }
                        }
                        CameraRecorder secondMuxer = pauseService.encoder;
                        if (secondMuxer != null) {
                            BaseEncoder videoEncoder = secondMuxer.videoEncoder;
                            if (videoEncoder != null) {
                                videoEncoder.togglePause();
                            }
                            BaseEncoder audioEncoder = secondMuxer.audioEncoder;
                            if (audioEncoder != null) {
                                audioEncoder.togglePause();
                            }
                        }
                        // Sends a status update only after both recorders have been handled.
                        pauseService.sendStatusUpdate(2, -1);
                        return;
                    }
                } else {
                    return;
                }
            case 4:
                USBCameraService stopService = mainActivity.cameraService;
                if (stopService != null) {
                    // The false argument is passed through unchanged to takeSnapshot.
                    stopService.takeSnapshot(false);
                    return;
                }
                return;
            case 5:
                USBCameraService serverService = mainActivity.cameraService;
                if (serverService != null) {
                    CameraHttpServer server = serverService.httpServer;
                    // Connection URLs are listed only while the server exists and has started.
                    if (server != null && server.serverStarted) {
                        List localIpAddresses;
                        // When the device is a Wi-Fi access point, only the address from
                        // getLocalIpAddress is listed. Otherwise the List under key 4 is taken
                        // from the server's cached networkInfos, or from a fresh AppUtils lookup
                        // when no cache exists.
                        if (AppUtils.isWifiApEnabled(mainActivity)) {
                            localIpAddresses = Collections.singletonList(MainActivity.getLocalIpAddress());
                        } else {
                            SparseArray addressCache = server.networkInfos;
                            localIpAddresses = (List) (addressCache == null ? AppUtils.getLocalIpAddresses(mainActivity) : addressCache).get(4);
                        }
                        StringBuilder stringBuilder = new StringBuilder(256);
                        int rtspPort = server.getRtspPort();
                        int httpPort = server.getHttpPort();
                        // The HTTP scheme follows the server's HTTPS setting, while rtsps is used
                        // only when certificate files are in use.
                        String httpScheme = server.isHttpsEnabled() ? "https" : "http";
                        String rtspScheme = server.usingCertFiles ? "rtsps" : "rtsp";
                        Iterator it = localIpAddresses.iterator();
                        while (it.hasNext()) {
                            String address = (String) it.next();
                            if (server.rtspStreamer.isRunning()) {
                                Locale locale = Locale.US;
                                stringBuilder.append("\nRTSP: " + rtspScheme + "://" + address + ":" + rtspPort + "/live");
                            }
                            Locale locale2 = Locale.US;
                            stringBuilder.append("\nMJPEG: " + httpScheme + "://" + address + ":" + httpPort + "/video");
                            StringBuilder opusBuilder = new StringBuilder("\nOPUS: ");
                            opusBuilder.append(httpScheme).append("://").append(address).append(":");
                            stringBuilder.append(opusBuilder.append(httpPort).append("/audio.opus").toString());
                            StringBuilder flvBuilder = new StringBuilder("\nFLV: ");
                            flvBuilder.append(httpScheme).append("://").append(address).append(":");
                            // The trailing newline after the FLV line leaves a blank line between
                            // address blocks.
                            stringBuilder.append(flvBuilder.append(httpPort).append("/live.flv\n").toString());
                        }
                        // The prompt text comes first, then the URL blocks; the learn-more button
                        // uses ActivityDialogClickListener code 4.
                        mainActivity.showDialog(new AlertDialog.Builder(mainActivity).setTitle(R.string.connect).setMessage(mainActivity.getString(R.string.svr_prompt) + "\n" + stringBuilder).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.learn_more, new ActivityDialogClickListener(mainActivity, 4)).create());
                        return;
                    }
                    return;
                }
                return;
            case 6:
                USBCameraService clientService = mainActivity.cameraService;
                if (clientService != null) {
                    CameraHttpServer server = clientService.httpServer;
                    if (server != null && server.serverStarted) {
                        // The client dialog is opened only while the server exists and has
                        // started.
                        server.showClientDialog(mainActivity);
                        return;
                    }
                    return;
                }
                return;
            case 7:
                USBCameraService resetService = mainActivity.cameraService;
                if (resetService != null) {
                    resetService.resetClientStatus();
                    return;
                }
                return;
            default:
                // Opens settings with a null argument for any code outside 0 to 7.
                mainActivity.openSettings(null);
                return;
        }
    }
}
