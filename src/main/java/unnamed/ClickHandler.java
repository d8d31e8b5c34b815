/*
 * Click listener shared by two screens: on the push destination list it opens a blank editor or
 * hides the add button, and on the main screen it toggles the camera's HTTP server or shows a
 * dialog of stream URLs to share. The target and mode pick the action, and extra carries the
 * button handed on to follow-up listeners. Main-screen actions do nothing while the activity's
 * USBCameraService or its CameraHttpServer is null.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.MainActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Object target;
    /**
     * Mode 0 on MainActivity carries a FloatingActionButton here, mode 1 a Button, and list-screen
     * handlers carry null.
     */
    public final Object extra;

    public ClickHandler(Object target, int mode, Object extra) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    /** LivePushListActivity's buttons: mode 0 the add button, mode 1 the search button. */
    public ClickHandler(LivePushListActivity target, int mode) {
        this(target, mode, null);
    }

    @Override
    public final void onClick(View view) {
        // The target type is checked first, so on the list screen every mode other than 0 hides
        // the add button. Any other target is cast to MainActivity, where modes other than 0 and 1
        // do nothing.
        if (target instanceof LivePushListActivity) {
            LivePushListActivity activity = (LivePushListActivity) target;
            if (mode == 0) {
                // A blank form for a new destination.
                activity.showEditor(-1, true);
            } else {
                // The search field opened: the add button makes room until it closes.
                ((FloatingActionButton) activity.findViewById(R.id.floating_action_add)).hide(true);
            }
            return;
        }
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                FloatingActionButton fab = (FloatingActionButton) extra;
                boolean promptShown = MainActivity.startupPromptShown;
                // Every click in this mode resets the WAN address text to plain white without
                // strike-through, even when no service is bound.
                TextView txtIp = mainActivity.findViewById(R.id.textViewWan);
                txtIp.setTextColor(Color.WHITE);
                txtIp.getPaint().setFlags(txtIp.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                USBCameraService fcs = mainActivity.cameraService;
                if (fcs != null) {
                    CameraHttpServer streamListener = fcs.httpServer;
                    if (streamListener != null) {
                        // Acts as a toggle: a running server is stopped and a stopped one started,
                        // except on cellular data, where starting waits on the user.
                        if (streamListener.serverStarted) {
                            streamListener.stopServer();
                        } else {
                            if (AppUtils.isCellularNetwork(mainActivity)) {
                                // The yes button hands off to DontShowPromptListener with code 5
                                // and the fab; no only closes the dialog.
                                new AlertDialog.Builder(mainActivity)
                                        .setTitle(R.string.mobile_prompt_title)
                                        .setMessage(R.string.mobile_prompt)
                                        .setPositiveButton(android.R.string.yes, new DontShowPromptListener(mainActivity, 5, fab))
                                        .setNegativeButton(android.R.string.no, null)
                                        .show();
                            } else {
                                streamListener.startServer();
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) target;
                Button fab = (Button) extra;
                USBCameraService fcs = mainActivity.cameraService;
                if (fcs != null) {
                    CameraHttpServer streamListener = fcs.httpServer;
                    // Sharing is offered only while the server runs; otherwise the click does
                    // nothing.
                    if (streamListener != null && streamListener.serverStarted) {
                        boolean isWifiAp = AppUtils.isWifiApEnabled(mainActivity);

                        // Addresses cached by the server are preferred; without them, the device's
                        // addresses are looked up now.
                        SparseArray<List<String>> networkInfos = streamListener.networkInfos;
                        if (networkInfos == null)
                            networkInfos = AppUtils.getLocalIpAddresses(mainActivity);

                        // As a Wi-Fi hotspot the device shares one IPv4 address and no IPv6 ones;
                        // otherwise the lists under keys 4 and 6 are used.
                        List<String> inet4Addresses = isWifiAp ? Collections.singletonList(MainActivity.getLocalIpAddress()) : networkInfos.get(4);
                        List<String> inet6Addresses = isWifiAp ? new ArrayList<>() : networkInfos.get(6);

                        String urls[];
                        // labels and urlsList grow in step, so the dialog item at position i is
                        // the URL at i; every add below must keep them paired.
                        List<String> labels = new ArrayList<>();
                        List<String> urlsList = new ArrayList<>();

                        final int port = streamListener.getHttpPort();
                        // The web scheme follows whether HTTPS is enabled and the RTSP scheme
                        // follows usingCertFiles, so the two can differ.
                        final String proto = streamListener.isHttpsEnabled() ? "https" : "http";
                        final String dummyProto = streamListener.usingCertFiles ? "rtsps" : "rtsp";

                        // List order: RTSP IPv4, RTSP WAN and RTSP IPv6 when the streamer runs,
                        // then HTTP IPv4, WAN and IPv6.
                        if (streamListener.rtspStreamer.isRunning()) {
                            final int rtspPort = streamListener.getRtspPort();

                            for (String hostName : inet4Addresses) {
                                String url = String.format(Locale.US, "%s://%s:%d/live", dummyProto, hostName, rtspPort);
                                urlsList.add(url);
                                labels.add("" + url);
                            }

                            String wanUrl2 = "";
                            {
                                String wanIp2 = (String) streamListener.upnpManager.externalAddress;
                                if (!TextUtils.isEmpty(wanIp2)) {
                                    final int wanPort = streamListener.getRtspPort();
                                    // SparseIntArray.get returns 0 for an unmapped port, so
                                    // without a UPnP mapping no WAN RTSP entry is added.
                                    final int actualWanPort = ((SparseIntArray) streamListener.upnpManager.portMappings).get(wanPort);
                                    if (actualWanPort > 0)
                                        wanUrl2 = dummyProto + "://" + wanIp2 + ":" + actualWanPort + "/live";
                                }
                            }
                            if(!TextUtils.isEmpty(wanUrl2)) {
                                urlsList.add(wanUrl2);
                                labels.add("" + mainActivity.getString(R.string.wan_url) + ": " + wanUrl2);
                            }
                            for (String hostName : inet6Addresses) {
                                String url = String.format(Locale.US, "%s://[%s]:%d/live", dummyProto, hostName, rtspPort);
                                urlsList.add(url);
                                labels.add("" + url);
                            }
                        }

                        for (String hostName : inet4Addresses) {
                            String url = String.format(Locale.US, "%s://%s:%d", proto, hostName, port);
                            urlsList.add(url);
                            labels.add(mainActivity.getString(R.string.lan_url) + ": " + url);
                        }

                        String wanUrl = streamListener.getServerUrl();
                        if (!TextUtils.isEmpty(wanUrl)) {
                            urlsList.add(wanUrl);
                            labels.add(mainActivity.getString(R.string.wan_url) + ": " + wanUrl);
                        }
                        for (String hostName : inet6Addresses) {
                            String url = String.format(Locale.US, "%s://[%s]:%d", proto, hostName, port);
                            urlsList.add(url);
                            labels.add("" + url);
                        }

                        // The dialog shows the labels, while the listener gets the bare URLs.
                        urls = new String[labels.size()];
                        labels.toArray(urls);

                        // OK only closes the dialog; picking an item goes to
                        // ShareItemClickListener with the URL list, the button and code 2.
                        final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.share)
                                .setPositiveButton(android.R.string.ok, null)
                                .setItems(urls, new ShareItemClickListener(mainActivity, urlsList, fab, 2))
                                .create();

                        mainActivity.showDialog(alertDialog);
                    }
                }
                break;
            }
        }
    }
}
