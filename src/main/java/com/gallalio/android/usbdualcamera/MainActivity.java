/*
 * Runs the main screen of a USB camera app: it starts and binds USBCameraService, shows up to two
 * USB camera feeds plus an internal camera overlay and a screen capture overlay on TextureViews,
 * and turns menu picks, floating buttons, remote keys, permission results and child activity
 * results into calls on that service. The service is started in onCreate, bound in onStart or
 * onResume through serviceConnection, and released in onStop, which also sets cameraService to
 * null, so most methods check it before use. Layout flows from updateCameraState to
 * updateCameraLayout, which may swap view slots through refreshPreviewSurfaces and then calls
 * updateZoomLevels; overlay views are placed by layoutPreviewView. Dialogs opened through
 * showDialog are tracked in dialogRef, so opening one closes the last.
 */
package com.gallalio.android.usbdualcamera;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Rational;
import android.util.Size;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.usbdualcamera.PrefFragment.GeneralFragment;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ActionClickListener;
import unnamed.ActionListener;
import unnamed.ActivityDialogClickListener;
import unnamed.AdCallback;
import unnamed.AnimationEndListener;
import unnamed.BackPressCallback;
import unnamed.CameraEntry;
import unnamed.CameraHttpServer;
import unnamed.CameraServiceTask;
import unnamed.CameraStatusReceiver;
import unnamed.CameraSurfaceListener;
import unnamed.CaptureSession;
import unnamed.ClickHandler;
import unnamed.CloseButtonListener;
import unnamed.DelayedRunnable;
import unnamed.DelayedStartListener;
import unnamed.DeviceHost;
import unnamed.DeviceInfo;
import unnamed.DialogClickListener;
import unnamed.FlipDialogListener;
import unnamed.FrameSize;
import unnamed.InsetsListener;
import unnamed.LayoutChangeListener;
import unnamed.LevelMeter;
import unnamed.MenuToggleListener;
import unnamed.MultiServiceConnection;
import unnamed.OverlayConfirmListener;
import unnamed.ResizeTask;
import unnamed.ScreenOverlayConfirmListener;
import unnamed.ShareItemClickListener;
import unnamed.SizeSelectionListener;
import unnamed.SneakyThrows;
import unnamed.SurfaceListener;
import unnamed.UsbDescriptor;
import unnamed.UsbDeviceDialog;
import unnamed.VolumeTouchListener;

public final class MainActivity extends BaseAppActivity implements DeviceHost
{
    /**
     * Static, so it outlives activity recreation within the process; onCreate sets it before
     * scheduling the delayed startup prompt, which therefore runs at most once per process.
     */
    public static boolean startupPromptShown;
    /**
     * Built in onCreate with code 1, registered in onStart for broadcasts whose action equals the
     * package name, and unregistered in onStop, so it only hears them while the activity is
     * started.
     */
    public CameraStatusReceiver actionReceiver;

    public FloatingActionButton recordButton;
    public FloatingActionButton recordPauseButton;
    public TextureView internalCameraView;
    public TextureView internalScreenView;
    /**
     * Three preview slots filled in onCreate from the views named camera_view_0 to camera_view_2.
     * swapCameraViews exchanges slots 1 and 2, so in the dual layout slot 1 holds camera_view_2,
     * the small picture-in-picture view sized by updateCameraLayout, and in the split layout it
     * holds camera_view_1.
     */
    public final ZoomableTextureView[] cameraViews = new ZoomableTextureView[3];
    /**
     * Kept index for index with cameraViews; swapCameraViews moves both arrays together so
     * listener i stays paired with the view in slot i.
     */
    public final CameraSurfaceListener[] cameraSurfaceListeners = new CameraSurfaceListener[3];
    public boolean internalCameraReady = false;
    public boolean screenReady = false;
    public TextView uvcPromptInfo;
    public TextView uvcPromptInfo1;
    public TextView uvcPromptInfo2;
    public VUMeterView primaryVuMeter;
    public VUMeterView secondaryVuMeter;
    /**
     * One label per USB camera slot; updateCameraState blanks and hides them unless cameras are
     * active and showFps is set.
     */
    public final TextView[] fpsLabels = new TextView[2];
    public VolumeView volumeView;
    public FloatingActionButton rtmpButton;
    public TextView rtmpLabel;
    public CheckBox rtspServerCheckBox;
    /**
     * Weak, so a dialog the platform has dropped can still be collected; dismissDialog reads it
     * and clears it.
     */
    public WeakReference dialogRef;
    /**
     * Flipped by enterFullScreen and exitFullScreen; updateCameraState reads it so the floating
     * menu stays hidden while full screen.
     */
    public boolean fullScreen = false;
    /**
     * Set by exitToBackground just before finish; onDestroy then leaves the service running
     * instead of stopping it.
     */
    public boolean exitRequested = false;
    public boolean showFps = false;
    /**
     * Read from the "pip_view" preference in onCreate and after settings return;
     * isDualCameraLayout requires it to be true.
     */
    public boolean pipViewEnabled = true;
    public SharedPreferences prefs;
    /**
     * Loaded from SettingsActivity.ASPECT_RATIOS by the stored index. getAspectRatioValue maps
     * -2.0 to 0, uses a positive value directly and falls back to the preview size for anything
     * else; the rotate menu also passes "equals -1.0" as a flag to every view's setAspectRatio.
     */
    public double aspectRatio = 0.0;
    /**
     * Only read in updateCameraLayout: both must be above zero before the dual layout sizes its
     * picture-in-picture view.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    /**
     * Caches the camera controls panel so showCameraControls can reuse it instead of inflating a
     * new one each time it opens.
     */
    public WeakReference<VideoOptionsView> videoOptionsRef;

    public USBCameraService cameraService;
    public FloatingActionMenu fabMenu;
    /**
     * Means the service has been started or bound from here. onResume starts and binds while it is
     * false; onStart binds again while it is true and the service is found running, and clears it
     * otherwise.
     */
    public boolean serviceBound = false;
    /**
     * Guards the "pip_startup" prompt in onResume so it shows at most once per activity instance.
     */
    public boolean pipStartupShown = false;
    public ConsentInformation consentManager;

    /**
     * Registered in onCreate for the service's finish broadcast and unregistered in onDestroy, so
     * unlike actionReceiver it keeps listening while the activity is stopped.
     */
    public final CameraStatusReceiver finishReceiver = new CameraStatusReceiver(this, 0);

    /**
     * Index 0 serves the internal camera view and index 1 the screen capture view; both are
     * attached in onCreate.
     */
    public final SurfaceListener internalSurfaceListener = new SurfaceListener(this, 0);
    public final SurfaceListener screenSurfaceListener = new SurfaceListener(this, 1);

    /**
     * Passed to every bindService and unbindService call in this class, so all bindings share one
     * connection object.
     */
    public final MultiServiceConnection serviceConnection = new MultiServiceConnection(0, this);

    /**
     * Added in onCreate to the view in slot 0 and to the camera_view container, and removed from
     * the same views in onDestroy.
     */
    public final LayoutChangeListener previewLayoutListener = new LayoutChangeListener(this, 0);
    public final LayoutChangeListener cameraViewLayoutListener = new LayoutChangeListener(this, 1);

    /**
     * Request codes for startActivityForResult and permission requests; 29 and 30 share one branch
     * in onActivityResult, and 201, 202, 300, 301 and 302 are matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SETTINGS = 0;
    private static final int REQUEST_VO_OVERLAY_SETTINGS = 1;
    private static final int REQUEST_VIDEOOVERLAY_ID = 2;
    private static final int REQUEST_VIDEOPROJECTION_ID = 29;
    private static final int REQUEST_MEDIA_PROJECTION_ID = 30;
    private static final int REQUEST_MULTIPLE_PERMISSIONS = 201;
    private static final int REQUEST_MULTIPLE_MEDIA_OVERLAY_PERMISSIONS = 202;
    private static final int REQUEST_FINE_LOCATION_PERMISSION = 301;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 300;
    private static final int REQUEST_NOTIFICATION_RESTART_PERMISSION = 302;

    // Service -> Activity
    private static final String FINISH_BROADCAST_ACTION = "com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_finish";

    /**
     * Re-sends the picture-in-picture parameters only while already in that mode, so the window's
     * aspect ratio follows the current preview after a configuration change; it needs API 26 for
     * PictureInPictureParams and ignores any failure.
     */
    public final void enterPipIfActive() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                if (isInPictureInPictureMode()) {
                    enterPictureInPictureMode(buildPipParams().build());
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final void layoutScreenView() {
        // Only runs while the service holds a virtual display, that is while screen capture is
        // active.
        if (cameraService != null && cameraService.virtualDisplay != null) {
            // Preview height is passed as frame width and preview width as frame height, the same
            // order used by buildPipParams and updateInternalCameraLayout.
            int screenW = cameraService.getPreviewHeight();
            int screenH = cameraService.getPreviewWidth();
            // Uses the secondary level meter's overlay settings; mirror is off and scaleOnly is
            // on, so layoutPreviewView sizes and places the view but clears its transform instead
            // of rotating it.
            layoutPreviewView(internalScreenView, cameraService.audioLevelMeterSecondary, new Size(cameraService.overlayWidth, cameraService.overlayHeight), false, true, screenW, screenH);
        }
    }

    /**
     * Builds a fresh dark toolbar each time it is called; onCreate and onConfigurationChanged add
     * the result to the tb_toolbar container and make it the action bar.
     */
    public final Toolbar createToolbar() {
        final String customTitle = prefs.getString("custom_app_title", "");
        final Toolbar toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark), null);
        // An empty or missing "custom_app_title" preference falls back to the app name.
        toolbar.setTitle(TextUtils.isEmpty(customTitle) ? getString(R.string.app_name) : customTitle);
        toolbar.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        // -1 is the ARGB int for opaque white.
        toolbar.setTitleTextColor(ColorStateList.valueOf(-1));
        toolbar.setTouchscreenBlocksFocus(false);
        // The light popup theme is set only below API 29; newer versions keep the default popup
        // theme.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, new InsetsListener(13));
        }
        return toolbar;
    }

    /**
     * Non-cancelable, so the user must choose OK, settings or cancel. onCreate calls it with the
     * missing permissions, and onRequestPermissionsResult calls it again with the same array on
     * any denial of request 201, so the prompt keeps coming back until every permission is granted
     * or the user leaves another way.
     */
    public final void showPermissionDialog(String[] permissions) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setMessage(R.string.camera_permission_prompt)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 1, permissions))
                .setNeutralButton(R.string.permission_settings, new ActivityDialogClickListener(this, 5))
                .setNegativeButton(android.R.string.cancel, new ActivityDialogClickListener(this, 7))
                .create().show();
    }

    /**
     * Asks only when all three hold: the device runs API 33 or later, the app targets at least 33,
     * and notification posting is not yet granted; otherwise it does nothing.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // Routed through showPromptOnce, so it is shown only while the
            // "notifications_permission" preference reads true, which is also its default.
            showPromptOnce(getString(R.string.notification_permission_prompt),
                    new ActivityDialogClickListener(this, 14), "notifications_permission");
        }
    }

    /**
     * A referent that was collected or a dismiss that throws, for example because its window is
     * already gone, is ignored; the finally block clears the reference either way, so a second
     * call does nothing.
     */
    public final void dismissDialog() {
        if (dialogRef != null) {
            try {
                DialogInterface dialog = (DialogInterface) dialogRef.get();
                if (dialog != null) dialog.dismiss();
            } catch (Exception ignored) {
            } finally {
                dialogRef.clear();
            }
        }
    }

    /**
     * Surfaces of all three listeners are released first so no listener keeps drawing into the
     * view it is about to lose. The view and listener arrays are then swapped in step: with views
     * [v0, v1, v2] and listeners [l0, l1, l2] the result is [v0, v2, v1] and [l0, l2, l1]. Calling
     * it twice restores the start order.
     */
    public final void swapCameraViews() {
        for (CameraSurfaceListener cameraSurfaceListener : cameraSurfaceListeners) {
            cameraSurfaceListener.releaseSurface();
        }
        CameraSurfaceListener tmp = cameraSurfaceListeners[1];
        cameraSurfaceListeners[1] = cameraSurfaceListeners[2];
        cameraSurfaceListeners[2] = tmp;
        ZoomableTextureView t = cameraViews[1];
        cameraViews[1] = cameraViews[2];
        cameraViews[2] = t;
    }

    public final void exitToBackground()
    {
        // With the mic enabled and record permission granted, the user is warned and the method
        // returns; the warning's OK listener decides what happens next.
        boolean mic = prefs.getBoolean("enable_mic", false);
        if (mic && ContextCompat.checkSelfPermission(MainActivity.this,
                "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.background_mic_warning)
                    .setPositiveButton(android.R.string.ok, new ActivityDialogClickListener(MainActivity.this, 12))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // exitRequested must be set before finish so the coming onDestroy skips stopping the
        // service.
        exitRequested = true;
        finish();
    }

    /**
     * Returns one IPv4 address string for showing a server URL. Interfaces that are down,
     * loopback, point-to-point or virtual are skipped. A first pass keeps interfaces whose name
     * starts with "ap" or is empty; only if that finds nothing does a second pass keep names
     * containing AppUtils.wifiInterfaceName or starting with "wlan". AppUtils.collectAddresses
     * fills the list stored under key 4, and the first entry wins.
     */
    public static String getLocalIpAddress() {
        final SparseArray addresses = new SparseArray<>();
        addresses.append(4, new ArrayList<>());
        try {
            // Hotspot interfaces first
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback() && !ni.isPointToPoint() && !ni.isVirtual()) {
                    String name = ni.getName();
                    // Skips a non-empty name that does not start with "ap"; for example "ap0" is
                    // kept and "rmnet0" is skipped.
                    if (!TextUtils.isEmpty(name) && !name.toLowerCase().startsWith("ap")) {
                        continue;
                    }
                    AppUtils.collectAddresses(addresses, ni);
                }
            }
            // Then Wi-Fi interfaces
            if (((List) addresses.get(4)).isEmpty()) {
                Enumeration<NetworkInterface> wifiInterfaces = NetworkInterface.getNetworkInterfaces();
                while (wifiInterfaces.hasMoreElements()) {
                    NetworkInterface ni = wifiInterfaces.nextElement();
                    if (ni.isUp() && !ni.isLoopback() && !ni.isPointToPoint() && !ni.isVirtual()) {
                        String name = ni.getName();
                        if (!TextUtils.isEmpty(name)) {
                            String lowerName = name.toLowerCase();
                            // Case is ignored on both sides, so "WLAN0" matches the "wlan" prefix.
                            if (!lowerName.contains(AppUtils.wifiInterfaceName.toLowerCase()) && !lowerName.startsWith("wlan")) {
                                continue;
                            }
                        }
                        AppUtils.collectAddresses(addresses, ni);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        final List ip4s = (List) addresses.get(4);
        // If nothing was collected, including when enumeration threw early, the fixed fallback
        // string is returned.
        return ip4s.isEmpty() ? "192.168.43.1" : (String) ip4s.get(0);
    }

    /**
     * Tries the store app first with FLAG_ACTIVITY_NEW_TASK so a non-activity context can launch
     * it; if that start throws, such as when no app handles the market scheme, it opens the web
     * listing instead.
     */
    public static void openProStore(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=com.gallalio.android.usbdualcamerapro");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gallalio.android.usbdualcamerapro")));
        }
    }

    /**
     * Picture-in-picture needs API 26, so older devices get a toast; newer ones get a
     * non-cancelable prompt whose positive button leads to the upgrade offer.
     */
    public final void showPipDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pip)
                    .setCancelable(false)
                    .setMessage(R.string.get_pro_prompt2)
                    .setPositiveButton(R.string.get_pro, new ActivityDialogClickListener(this, 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();

        } else {
            Toast.makeText(MainActivity.this, R.string.android_o_required, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Flips one camera's horizontal mirror in the service and saves it right away through
     * saveFrameSettings; index is 0 for the primary camera and 1 for the secondary. Does nothing
     * without a service.
     */
    public final void toggleFlipHorizontal(int index) {
        if (cameraService != null) {
            cameraService.flipHorizontal[index] = !cameraService.flipHorizontal[index];
            cameraService.saveFrameSettings();
        }
    }

    /**
     * Clears both mirror flags for one camera index and saves, so the next frames draw unflipped.
     */
    public final void resetFlip(int index) {
        if (cameraService != null) {
            cameraService.flipVertical[index] = false;
            cameraService.flipHorizontal[index] = false;
            cameraService.saveFrameSettings();
        }
    }

    /**
     * Vertical counterpart of toggleFlipHorizontal, saved the same way.
     */
    public final void toggleFlipVertical(int index) {
        if (cameraService != null) {
            cameraService.flipVertical[index] = !cameraService.flipVertical[index];
            cameraService.saveFrameSettings();
        }
    }

    /**
     * Returns two labels, one per camera slot, or null without a service. The prefix follows the
     * on-screen arrangement: primary and secondary in the dual layout, left and right in
     * landscape, up and down in portrait, matching the split orientation that onResume and
     * onConfigurationChanged set on camera_view. A slot with no camera gets an empty name.
     */
    public final String[] getCameraNames() {
        if (cameraService == null) {
            return null;
        }
        UVCCamera[] cameras = cameraService.getCameras();
        if (isDualCameraLayout()) {
            return new String[]{
                    getString(R.string.primary) + ": " + getCameraName(cameras[0]),
                    getString(R.string.secondary) + ": " + getCameraName(cameras[1])
            };
        } else {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            return new String[]{
                    getString(isLandscape ? R.string.left : R.string.up) + ": " + getCameraName(cameras[0]),
                    getString(isLandscape ? R.string.right : R.string.down) + ": " + getCameraName(cameras[1])
            };
        }
    }

    /**
     * Gives the ratio that the rotate menu passes to every preview view. Example: a stored ratio
     * of 1.777 returns 0.5627 while the camera is busy and 1.777 otherwise; with no stored ratio
     * and a 1920×1080 preview it returns 1080 / 1920 = 0.5625; with no service it returns 1.333.
     */
    public final double getAspectRatioValue() {
        if (cameraService != null) {
            if (aspectRatio == -2.0) return 0.0;
            if (aspectRatio > 0.0) {
                if (cameraService.isCameraBusy()) return 1.0 / aspectRatio;
                else return aspectRatio;
            }
            // The float cast makes this a real division; plain int division would give 0 for 1080
            // / 1920.
            return ((float) cameraService.getPreviewHeight() / cameraService.getPreviewWidth());
        } else {
            return 1.333;
        }
    }

    /**
     * With no preferred device the track follows the system default route, so the label reads
     * "Default" followed by the routed device in brackets; otherwise it names the preferred
     * device.
     */
    public final String getAudioRouteName(AudioTrack track) {
        AudioDeviceInfo preferred = track.getPreferredDevice();
        if (preferred == null) {
            AudioDeviceInfo routed = track.getRoutedDevice();
            return getString(R.string.default_str) + " (" + AppUtils.describeAudioDevice(routed) + ")";
        }
        return AppUtils.describeAudioDevice(preferred);
    }

    /**
     * The list has one more entry than the output devices: entry 0 is the default route and entry
     * i + 1 describes devices[i]. The checked entry is the one matching the preferred device; for
     * example with three outputs and the preferred one at devices[1], entry 2 is checked, and with
     * no preferred device entry 0 stays checked. The listener receives the device array; allowBack
     * adds a Back button.
     */
    public final void showAudioDevicePicker(AudioTrack track, String title, boolean allowBack) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        AudioDeviceInfo preferred = track.getPreferredDevice();
        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        String[] names = new String[devices.length + 1];
        int current = 0;
        if (preferred == null) {
            AudioDeviceInfo routed = track.getRoutedDevice();
            // The default entry shows the routed device only when no device is preferred, since
            // only then does it describe where sound goes.
            names[0] = getString(R.string.default_str) + " (" + AppUtils.describeAudioDevice(routed) + ")";
        } else {
            names[0] = getString(R.string.default_str);
        }
        for (int i = 0; i < devices.length; i++) {
            names[i + 1] = AppUtils.describeAudioDevice(devices[i]);
            if (AppUtils.isSameAudioDevice(devices[i], preferred)) current = i + 1;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(names, current, new DialogClickListener(track, 8, devices))
                .setPositiveButton(R.string.close, null);
        if (allowBack) {
            builder.setNegativeButton(R.string.back, new ActivityDialogClickListener(this, 18));
        }
        // Goes through showDialog, so any dialog that opened this one is closed first.
        showDialog(builder.create());
    }

    /**
     * With only one of the two tracks playing, the picker for that track opens straight away; with
     * neither, a toast explains there is nothing to route. Only when both play does a list show
     * two rows, each titled with its input device and showing its current output route, and a row
     * pick is handled by ShareItemClickListener with both tracks.
     */
    public final void showAudioRouting() {
        if (cameraService == null) return;
        AudioTrack playbackTrack = cameraService.playbackTrack;
        AudioTrack outputTrack = cameraService.outputTrack;
        if (playbackTrack == null || outputTrack == null) {
            if (playbackTrack != null) {
                showAudioDevicePicker(playbackTrack, "\uD83D\uDD09" + getString(R.string.audio_out_routing), false);
                return;
            }
            if (outputTrack != null) {
                showAudioDevicePicker(outputTrack, "\uD83D\uDD09" + getString(R.string.audio_out_routing), false);
                return;
            }
            Toast.makeText(this, R.string.audio_no_playing, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String[] deviceNames = new String[]{
                    cameraService.describeAudioInput(cameraService.usbAudio),
                    cameraService.describeAudioInput(cameraService.secondAudio)
            };
            // Each map is one row; the "title" and "detail" keys are bound to text1 and text2 of
            // the row layout by the SimpleAdapter below.
            java.util.ArrayList<java.util.Map<String, String>> entries = new java.util.ArrayList<>();
            HashMap<String, String> primary = new HashMap<>();
            primary.put("title", "\uD83D\uDD09" + getString(R.string.primary) + " (" + deviceNames[0] + ")");
            primary.put("detail", getAudioRouteName(playbackTrack));
            HashMap<String, String> secondary = new HashMap<>();
            secondary.put("title", "\uD83D\uDD09" + getString(R.string.secondary) + " (" + deviceNames[1] + ")");
            secondary.put("detail", getAudioRouteName(outputTrack));
            entries.add(primary);
            entries.add(secondary);
            SimpleAdapter adapter = new SimpleAdapter(this, entries, R.layout.dialog_device_list,
                    new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2});
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_out_routing)
                    .setPositiveButton(R.string.close, null)
                    .setAdapter(adapter, new ShareItemClickListener(this, playbackTrack, outputTrack, 3))
                    .create();
            showDialog(dialog);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty string for a missing camera or service, so label building in getCameraNames
     * never adds "null".
     */
    public final String getCameraName(UVCCamera cam) {
        if (cam != null && cameraService != null) {
            return cameraService.getDeviceDescription(cam.getUsbDevice());
        }
        return "";
    }

    /**
     * Lets the user pick which camera to flip when there are two; the axis flag travels with the
     * listener. Any exception while building the dialog is ignored.
     */
    public final void showFlipDialog(boolean isHorizontal) {
        if (cameraService != null) {
            try {
                String[] names = getCameraNames();
                showDialog(new AlertDialog.Builder(MainActivity.this)
                        .setTitle(isHorizontal ? R.string.flip_horizontally : R.string.flip_vertically)
                        .setPositiveButton(android.R.string.cancel, null)
                        .setItems(names, new FlipDialogListener(this, isHorizontal))
                        .create());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds picture-in-picture parameters from the preview size, with height and width swapped in
     * the same way as layoutScreenView. In the split layout with both cameras the ratio doubles
     * along the split axis: a 1080 by 1920 pair in landscape becomes 2160 / 1920 = 1.125. A
     * builder with no ratio is returned when there is no service.
     */
    public final PictureInPictureParams.Builder buildPipParams() {
        PictureInPictureParams.Builder pipParamsBuilder = new PictureInPictureParams.Builder();
        if (cameraService != null) {
            int w = cameraService.getPreviewHeight();
            int h = cameraService.getPreviewWidth();
            if (!isDualCameraLayout() && cameraService.hasBothCameras()) {
                boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (isLandscape) w *= 2; else h *= 2;
            }
            // A local that shadows the aspectRatio field; the field is not touched here.
            Rational aspectRatio = new Rational(w, h);
            final double ar = aspectRatio.doubleValue();
            // The platform refuses picture-in-picture ratios more extreme than 2.39:1 in either
            // direction, and 1 / 2.39 is about 0.41841. Ratios inside that range are used as they
            // are; a ratio outside it is replaced by whichever edge is closer, so 3.0 becomes
            // 2380/1000 and 0.3 becomes 420/1000, both just inside the limits.
            if (ar > 0.41841 && ar < 2.39) {
                pipParamsBuilder.setAspectRatio(aspectRatio);
            } else {
                if (Math.abs(ar - 0.41841) < Math.abs(ar - 2.39)) {
                    pipParamsBuilder.setAspectRatio(new Rational(420, 1000));
                } else {
                    pipParamsBuilder.setAspectRatio(new Rational(2380, 1000));
                }
            }
        }
        return pipParamsBuilder;
    }

    /**
     * Overridden so callers on API levels below 24, where the platform method is missing, get
     * false instead of a crash.
     */
    @Override
    public final boolean isInPictureInPictureMode () {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return super.isInPictureInPictureMode();
        } else {
            return false;
        }
    }

    /**
     * Reads the current Wi-Fi network name. From API 26 on, the fine location permission is
     * required first, so without it the method returns an empty string, as it does when Wi-Fi is
     * off or the read throws. The result can be null if the platform returns null.
     */
    public final String getWifiSsid() {
        String ssid = "";
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
                ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            try {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (manager != null && manager.isWifiEnabled()) {
                    ssid = manager.getConnectionInfo().getSSID();
                    if (ssid != null) {
                        // The platform wraps plain network names in double quotes; they are
                        // stripped, so "\"Home\"" becomes Home.
                        if (ssid.startsWith("\"")) ssid = ssid.substring(1);
                        if (ssid.endsWith("\"")) ssid = ssid.substring(0, ssid.length() - 1);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return ssid;
    }

    /**
     * Hides every control for an unobstructed preview: the toolbar slides up twice the action bar
     * height in 200 ms, the server panel, floating menu and level meters hide, the window goes
     * full screen and the system bars are hidden. The multi-touch zoom hint appears only when a
     * camera is open and the split layout is in use.
     */
    public final void enterFullScreen()
    {
        fullScreen = true;
        final LinearLayout toolbar = findViewById(R.id.tb_toolbar);
        final TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        findViewById(R.id.server_content).setVisibility(View.GONE);
        toolbar.animate()
                .y(-actionBarHeight * 2)
                .setDuration(200L)
                .setListener(new AnimationEndListener(this, toolbar, 0));
        // The menu button is hidden with animation; exitFullScreen and updateCameraState show it
        // again.
        fabMenu.hideMenuButton(true);

        primaryVuMeter.setVisibility(View.GONE);
        secondaryVuMeter.setVisibility(View.GONE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Window window = getWindow();
        final View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, decorView);
        // Hides the same inset mask that exitFullScreen shows, so the two calls undo each other.
        insetsController.hide(7);
        if (cameraService != null && cameraService.hasAnyCamera()) {
            final boolean dualMode = isDualCameraLayout();
            if (!dualMode && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
                Toast.makeText(this, R.string.pinch_to_zoom, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Undoes enterFullScreen, but shows the server panel only while the HTTP server has started
     * and shows the level meters only when the "disp_audio_indicator" preference is on, so state
     * changed meanwhile is respected.
     */
    public final void exitFullScreen()
    {
        fullScreen = false;
        final LinearLayout toolbar = findViewById(R.id.tb_toolbar);

        toolbar.setVisibility(View.VISIBLE);
        toolbar.animate()
                .y(0.0F)
                .setDuration(200L)
                .setListener(new AnimationEndListener(this, toolbar, 1));
        fabMenu.showMenuButton(true);
        if (cameraService != null)
        {
            CameraHttpServer httpServer = cameraService.httpServer;
            if (httpServer != null && httpServer.serverStarted)
            {
                findViewById(R.id.server_content).setVisibility(View.VISIBLE);
            }

            // showMenuButton is called before this check as well, so the menu button comes back
            // with or without a camera.
            if (cameraService.hasAnyCamera()) {
                fabMenu.showMenuButton(true);
            }
        }
        if (prefs.getBoolean("disp_audio_indicator", true)) {
            primaryVuMeter.setVisibility(View.VISIBLE);
            secondaryVuMeter.setVisibility(View.VISIBLE);
        } else {
            primaryVuMeter.setVisibility(View.GONE);
            secondaryVuMeter.setVisibility(View.GONE);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Window window = getWindow();
        final View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, decorView);
        insetsController.show(7);
    }

    /**
     * Single entry point for remote key 255 and other full-screen toggles; it relies on fullScreen
     * matching the screen's real state.
     */
    public final void toggleFullScreen() {
        if (fullScreen) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
    }

    /**
     * Used after permissions are granted so the service starts again with them. The binding is
     * dropped first so this activity's connection does not keep the old instance alive; a failing
     * unbind, for example when not bound, is only logged. The service is then stopped, started as
     * a foreground service and bound again.
     */
    public final void restartService() {
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopService(new Intent(MainActivity.this, USBCameraService.class));
        Intent intent = new Intent(MainActivity.this, USBCameraService.class);

        ContextCompat.startForegroundService(MainActivity.this, intent);
        bindService(new Intent(MainActivity.this, USBCameraService.class), serviceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Opens SettingsActivity, optionally scrolled to one preference key. If cameras are active the
     * user is first asked to restart the service, and the listener receives the prepared intent.
     * Otherwise camera2 and screen capture are released, the service is stopped and serviceBound
     * is cleared so onResume starts and binds it again when settings close; onActivityResult then
     * reloads the preferences.
     */
    public final void openSettings(String scrollToKey) {
        Intent intent = new Intent(this, SettingsActivity.class);
        if (scrollToKey != null) intent.putExtra("_extra_scroll_to_key", scrollToKey);
        if (cameraService != null && cameraService.hasAnyCamera()) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.restart_service_prompt)
                    .setPositiveButton(android.R.string.yes, new DialogClickListener(this, 2, intent))
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            releaseCameras();
            stopService(new Intent(MainActivity.this, USBCameraService.class));
            serviceBound = false;
            startActivityForResult(intent, REQUEST_SETTINGS);
        }
    }

    /**
     * True only with a service, display mode 3, more than one camera and the "pip_view" preference
     * on; every other case uses the split layout.
     */
    public final boolean isDualCameraLayout() {
        return cameraService != null &&
                cameraService.displayMode == 3 &&
                cameraService.getCameraCount() > 1 && pipViewEnabled;
    }

    /**
     * The output size cannot change while motion detection runs, so a toast is shown instead.
     * Otherwise the controls panel closes and the options activity opens; its result is handled
     * under REQUEST_VO_OVERLAY_SETTINGS.
     */
    public final void showVideoOutputOptions() {
        if (cameraService != null && cameraService.motionDetector.isRunning()) {
            Toast.makeText(MainActivity.this, R.string.cannot_change_size, Toast.LENGTH_LONG).show();
        } else {
            showCameraControls(0, false);
            startActivityForResult(new Intent(MainActivity.this, VideoOutputOptionsActivity.class), REQUEST_VO_OVERLAY_SETTINGS);
        }
    }

    /**
     * Gathers the USB devices in use: up to two UVC cameras, the USB audio device and the super
     * camera, each only if present. The previous tracked dialog is closed and the new one is
     * tracked in dialogRef, so a later showDialog or dismissDialog closes it. Nothing opens
     * without a device manager.
     */
    public final void showUsbDeviceDialog() {
        showCameraControls(0, false);
        if (cameraService != null && cameraService.deviceManager != null) {
            final UVCCamera[] cams = cameraService.getCameras();
            final SuperCamera superCamera = cameraService.superCamera;
            java.util.ArrayList<UsbDevice> devs = new java.util.ArrayList<>();
            for (int i = 0; i < 2; ++i) {
                if (cams[i] != null && cams[i].getUsbDevice() != null)
                    devs.add(cams[i].getUsbDevice());
            }
            final USBAudio usbAudio = cameraService.usbAudio;
            final UsbDevice uadev = usbAudio != null ? usbAudio.getUsbDevice() : null;
            if (uadev != null) devs.add(uadev);
            if (superCamera != null && superCamera.getUsbDevice() != null)
                devs.add(superCamera.getUsbDevice());
            dismissDialog();
            dialogRef = new WeakReference<>(UsbDeviceDialog.newInstance(MainActivity.this, false, devs));
        }
    }

    /**
     * Shows the camera overlay settings filled from the service's primary level meter.
     * cameraOverlayKey is matched against each entry's toString to find the current camera; the
     * spinner's first item is "Disable", so the selection is the match index plus one: no match
     * (-1) selects Disable and a match at index 2 selects item 3. OverlayConfirmListener receives
     * the view and the old index to compare on OK.
     */
    public final void showCameraOverlayDialog(boolean cancelable) {
        if (cameraService == null) return;
        showCameraControls(0, false);
        java.util.ArrayList<CameraEntry> cameraFormats = cameraService.cameraFormats;
        int chosenCamId = -1;
        // The camera list is built on demand if it is still empty.
        if (cameraFormats.isEmpty()) cameraService.enumerateCameras();
        if (!TextUtils.isEmpty(cameraService.cameraOverlayKey)) {
            for (int i = 0; i < cameraFormats.size(); ++i) {
                if (cameraFormats.get(i).toString().equals(cameraService.cameraOverlayKey)) {
                    chosenCamId = i;
                    break;
                }
            }
        }
        final LevelMeter levelMeter = cameraService.audioLevelMeter;
        InternalCameraOptionsView dialogView = new InternalCameraOptionsView(this);
        java.util.ArrayList<CameraEntry> formatList = cameraService.cameraFormats;
        if (formatList.isEmpty()) cameraService.enumerateCameras();
        java.util.ArrayList<String> cameraOId = new java.util.ArrayList<>();
        for (CameraEntry cf : formatList) {
            cameraOId.add(cf.label);
        }
        // This view layout is shared with the screen overlay dialog; the camera picker, rotation
        // row and keep-in-background box are shown here and the screen switch is hidden, the
        // reverse of showScreenOverlayDialog.
        dialogView.findViewById(R.id.layout_camera).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.layout_rotate).setVisibility(View.VISIBLE);
        dialogView.keepOnBackgroundCheckBox.setVisibility(View.VISIBLE);
        dialogView.screenSwitch.setVisibility(View.GONE);
        java.util.ArrayList<String> dialogItems = new java.util.ArrayList<>();
        dialogItems.add(dialogView.getContext().getString(R.string.disable));
        dialogItems.addAll(cameraOId);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(dialogView.getContext(), android.R.layout.simple_spinner_item, dialogItems);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialogView.cameraSpinner.setAdapter(arrayAdapter);
        // Offset by one because of the "Disable" entry added before the camera labels.
        dialogView.cameraSpinner.setSelection(chosenCamId + 1);
        dialogView.positionSpinner.setSelection(levelMeter.position);
        dialogView.overlayQualitySpinner.setSelection(levelMeter.overlayQuality);
        dialogView.rotateSpinner.setSelection(levelMeter.rotation);

        dialogView.pipSizeText.setText(dialogView.getContext().getString(R.string.pip_size) + " (" + levelMeter.pipWidthPercent + "%)");
        dialogView.pipPaddingText.setText(dialogView.getContext().getString(R.string.pip_padding) + " (" + levelMeter.pipPaddingPercent + "%)");
        dialogView.pipWidthSeekBar.setProgress(levelMeter.pipWidthPercent);
        dialogView.pipPaddingSeekBar.setProgress(levelMeter.pipPaddingPercent);
        dialogView.uiOpacitySeekBar.setProgress(levelMeter.uiOpacityPercent);
        dialogView.keepOnBackgroundCheckBox.setChecked(levelMeter.keepOnBackground);
        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.camera_overlay)
                .setView(dialogView)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new OverlayConfirmListener(this, dialogView, chosenCamId))
                .setNegativeButton(android.R.string.cancel, null)
                .create());
    }

    /**
     * Screen overlay variant of the overlay dialog, using the secondary level meter's settings.
     * The switch starts on when the service already has a virtual display, and that same state is
     * handed to ScreenOverlayConfirmListener so the OK handler can tell a change from no change.
     */
    public final void showScreenOverlayDialog(boolean cancelable)  {
        if (cameraService == null) return;
        showCameraControls(0, false);
        boolean running = cameraService.virtualDisplay != null;
        final LevelMeter levelMeter = cameraService.audioLevelMeterSecondary;
        InternalCameraOptionsView dialogView = new InternalCameraOptionsView(this);
        dialogView.findViewById(R.id.layout_camera).setVisibility(View.GONE);
        dialogView.findViewById(R.id.layout_rotate).setVisibility(View.GONE);
        dialogView.keepOnBackgroundCheckBox.setVisibility(View.GONE);
        dialogView.screenSwitch.setVisibility(View.VISIBLE);
        dialogView.screenSwitch.setChecked(running);
        dialogView.positionSpinner.setSelection(levelMeter.position);
        dialogView.overlayQualitySpinner.setSelection(levelMeter.overlayQuality);

        dialogView.pipSizeText.setText(dialogView.getContext().getString(R.string.pip_size) + " (" + levelMeter.pipWidthPercent + "%)");
        dialogView.pipPaddingText.setText(dialogView.getContext().getString(R.string.pip_padding) + " (" + levelMeter.pipPaddingPercent + "%)");
        dialogView.uiOpacityText.setText(dialogView.getContext().getString(R.string.overlay_ui_opacity) + " (" + levelMeter.uiOpacityPercent + "%)");
        dialogView.pipWidthSeekBar.setProgress(levelMeter.pipWidthPercent);
        dialogView.pipPaddingSeekBar.setProgress(levelMeter.pipPaddingPercent);
        dialogView.uiOpacitySeekBar.setProgress(levelMeter.uiOpacityPercent);

        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.screen_overlay)
                .setView(dialogView)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new ScreenOverlayConfirmListener(this, dialogView, running))
                .setNegativeButton(android.R.string.cancel, null)
                .create());
    }

    /**
     * Shown only on API 29 exactly, with a target SDK of at least 28 and the camera permission
     * already granted. The key suffix gives each call site its own "don't show again" preference,
     * so "_startup" is tracked apart from other keys.
     */
    public final void showUvcPermissionIssue(String key) {
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
            final int targetSdk = getApplicationInfo().targetSdkVersion;
            if (targetSdk >= 28) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    final String permsid = "_dont_show_uvc_issue_key" + (TextUtils.isEmpty(key) ? "" : key);
                    if (!prefs.getBoolean(permsid, false)) {
                        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_prompt, null);
                        CheckBox checkBox = promptView.findViewById(R.id.checkBoxDontShow);

                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.uvc_permission_unable)
                                .setView(promptView)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new ShareItemClickListener(this, permsid, checkBox, 0))
                                .setNegativeButton(R.string.learn_more, new ActivityDialogClickListener(this, 3))
                                .create();
                        // The dialog is shown first so the checkbox inside it exists on screen;
                        // the checkbox starts disabled, and a DelayedRunnable holding it runs 4000
                        // ms later on this thread's Handler.
                        dialog.show();
                        checkBox.setEnabled(false);
                        final Handler handler = new Handler();
                        handler.postDelayed(new DelayedRunnable(10, checkBox), 4000L);
                    }
                }
            }
        }
    }

    /**
     * Fills the device info layout for one USB device. The system path falls back to
     * getFallbackPath when missing. Vendor and product IDs are printed as four uppercase hex
     * digits, so 0x1234 and 0xAB give VID_1234&PID_00AB. hasAnotherDevice adds a Back button that
     * returns to the device list.
     */
    public final void showDeviceInfo(DeviceInfo descriptor, boolean hasAnotherDevice) {
        if (cameraService == null) return;
        View infoView = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
        TextView textProduct = infoView.findViewById(R.id.textViewProduct);
        TextView textManufacturer = infoView.findViewById(R.id.textViewManufacturer);
        TextView textUsbVer = infoView.findViewById(R.id.textViewUsbVer);
        TextView textUvcVer = infoView.findViewById(R.id.textViewUvcVer);
        TextView textSpeed = infoView.findViewById(R.id.textViewUsbSpeed);
        TextView textPath = infoView.findViewById(R.id.textViewSysPath);
        TextView textVID = infoView.findViewById(R.id.textViewUsbId);
        TextView textSn = infoView.findViewById(R.id.textViewSerial);
        TextView textUvcPath = infoView.findViewById(R.id.textViewUvcDevice);
        TextView textUvcTransfer = infoView.findViewById(R.id.textViewUvcTransfer);
        String path = descriptor.getSysPath();
        final UsbDescriptor desc = descriptor.descriptor;
        if (path == null) path = descriptor.getFallbackPath();
        textProduct.setText(desc.productName);
        textManufacturer.setText(desc.manufacturer);
        textUsbVer.setText(desc.usbVersion);
        textPath.setText(path);
        textVID.setText(String.format("VID_%04X&PID_%04X", descriptor.getVendorId(), descriptor.getProductId()));
        textSn.setText(desc.serial);
        try {
            // A version strictly between 2 and 3 is drawn red: "2.10" parses to 2.1 and is red,
            // while "2.00" and "3.00" are not. An unparsable version is ignored.
            final float usbVer = Float.parseFloat(desc.usbVersion);
            if (usbVer > 2 && usbVer < 3)
                textUsbVer.setTextColor(Color.RED);
        } catch (Exception ignored) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.device_infos)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, null);
        if (hasAnotherDevice) {
            builder.setNegativeButton(R.string.back, new ActivityDialogClickListener(this, 10));
        }
        // Speed in Mbps becomes text with integer division: 480 gives 480Mbps, 5000 gives 5Gbps
        // and 1500 gives 1Gbps. Zero or less leaves the row hidden.
        int speed = descriptor.speedMbps;
        String speedText = null;
        if (speed > 0) {
            speedText = (speed < 1000 ? (speed + "M") : ((speed / 1000) + "G")) + "bps";
        }
        if (speedText != null) {
            infoView.findViewById(R.id.rowUsbSpeed).setVisibility(View.VISIBLE);
            textSpeed.setText(speedText);
        }
        View uvcVerRow = infoView.findViewById(R.id.rowUvcVer);
        View uvcTransferRow = infoView.findViewById(R.id.rowUvcTransfer);
        View uvcDeviceRow = infoView.findViewById(R.id.rowUvcVer);
        // UVC rows start hidden and are shown only when the device matches one of the two open UVC
        // cameras.
        uvcVerRow.setVisibility(View.GONE);
        uvcTransferRow.setVisibility(View.GONE);
        UsbDevice usbDevice = descriptor.getUsbDevice();
        if (usbDevice != null) {
            final UVCCamera[] cams = cameraService.getCameras();
            for (int i = 0; i < 2; ++i) {
                if (cams[i] != null && usbDevice.equals(cams[i].getUsbDevice())) {
                    final UVCCamera uvccam = cams[i];
                    textUvcVer.setText(uvccam.getVersion());
                    textUvcTransfer.setText(uvccam.getTransferMethod());
                    uvcVerRow.setVisibility(View.VISIBLE);
                    uvcDeviceRow.setVisibility(View.VISIBLE);
                    uvcTransferRow.setVisibility(View.VISIBLE);
                    textUvcPath.setText(TextUtils.join(", ", CaptureSession.deviceTree(usbDevice)));
                    // The copy button is added only for a matched camera and receives that camera.
                    builder.setNeutralButton(R.string.copy_device_tree, new DialogClickListener(this, 3, uvccam));
                    break;
                }
            }
            final USBAudio usbAudio = cameraService.usbAudio;
            // When the device is the active USB audio device, the UVC rows are hidden again even
            // if a camera matched, so audio-only info is shown.
            if (usbAudio != null && usbDevice.equals(usbAudio.getUsbDevice()) && cameraService.hasUsbAudio()) {
                uvcVerRow.setVisibility(View.GONE);
                uvcDeviceRow.setVisibility(View.GONE);
                uvcTransferRow.setVisibility(View.GONE);
            }
        }
        try {
            final float usbVer = Float.parseFloat(desc.usbVersion);
            // The USB 3 warning uses the same 2-to-3 test as the red colouring above.
            infoView.findViewById(R.id.textViewUSB3Warning).setVisibility(usbVer > 2 && usbVer < 3 ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {
        }
        showDialog(builder.create());
    }

    /**
     * With two cameras or USB audio, a list of devices is shown in the order primary camera,
     * secondary camera, super camera, audio; devices without info are left out. deviceInfos and
     * v_device grow together, so a picked row index points to the matching DeviceInfo. Otherwise
     * the super camera, or failing that the first UVC camera with info, opens directly with no
     * Back button.
     */
    public final void showDeviceInfos() {
        if (cameraService != null) {
            if (cameraService.hasBothCameras() || cameraService.hasUsbAudio()) {
                if (cameraService != null) {
                    java.util.ArrayList<DeviceInfo> deviceInfos = new java.util.ArrayList<>();
                    java.util.ArrayList<HashMap<String, String>> v_device = new java.util.ArrayList<>();
                    UVCCamera[] cams = cameraService.getCameras();
                    SuperCamera superCamera = cameraService.superCamera;
                    for (int i = 0; i < 2; ++i) {
                        if (cams[i] != null) {
                            DeviceInfo device = cameraService.findDeviceInfo(cams[i].getUsbDevice());
                            if (device != null) {
                                HashMap<String, String> m_device = new HashMap<>();
                                m_device.put("product", "\uD83D\uDCF7: " + device.descriptor.productName);
                                // The row's second line falls back the same way as showDeviceInfo
                                // does.
                                m_device.put("sys_path", device.getSysPath() == null ? device.getFallbackPath() : device.getSysPath());
                                v_device.add(m_device);
                                deviceInfos.add(device);
                            }
                        }
                    }
                    if (superCamera != null) {
                        DeviceInfo device = cameraService.findDeviceInfo(superCamera.getUsbDevice());
                        if (device != null) {
                            HashMap<String, String> m_device = new HashMap<>();
                            m_device.put("product", "\uD83D\uDCF7: " + device.descriptor.productName);
                            m_device.put("sys_path", device.getSysPath() == null ? device.getFallbackPath() : device.getSysPath());
                            v_device.add(m_device);
                            deviceInfos.add(device);
                        }
                    }
                    if (cameraService.hasUsbAudio()) {
                        final USBAudio usbAudio = cameraService.usbAudio;
                        if (usbAudio != null) {
                            DeviceInfo device = cameraService.findDeviceInfo(usbAudio.getUsbDevice());
                            if (device != null) {
                                HashMap<String, String> m_device = new HashMap<>();
                                // The microphone symbol marks audio rows and the camera symbol
                                // marks camera rows.
                                m_device.put("product", "\uD83C\uDFA4: " + device.descriptor.productName);
                                m_device.put("sys_path", device.getSysPath() == null ? device.getFallbackPath() : device.getSysPath());
                                v_device.add(m_device);
                                deviceInfos.add(device);
                            }
                        }
                    }
                    SimpleAdapter adapter = new SimpleAdapter(
                            this,
                            v_device,
                            R.layout.dialog_device_list,
                            new String[]{"product", "sys_path"},
                            new int[]{android.R.id.text1, android.R.id.text2}
                    );
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.device_infos)
                            .setPositiveButton(android.R.string.cancel, null)
                            .setAdapter(adapter, new DialogClickListener(this, 0, deviceInfos))
                            .create();
                    showDialog(dialog);
                }
            } else {
                final SuperCamera superCamera = cameraService.superCamera;
                if (superCamera != null) {
                    DeviceInfo device = cameraService.findDeviceInfo(superCamera.getUsbDevice());
                    if (device != null) {
                        showDeviceInfo(device, false);
                    }
                    return;
                }
                final UVCCamera[] cams = cameraService.getCameras();
                for (int i = 0; i < 2; ++i) {
                    if (cams[i] != null) {
                        DeviceInfo device = cameraService.findDeviceInfo(cams[i].getUsbDevice());
                        if (device != null) {
                            showDeviceInfo(device, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown only while the given preference reads true, which is its default, so a new key shows
     * the prompt at first. The neutral button's listener receives the key; cancel does nothing, so
     * the prompt returns on the next call.
     */
    public final void showPromptOnce(String message, DialogInterface.OnClickListener onClickListener, String pref) {
        if (prefs.getBoolean(pref, true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNeutralButton(R.string.i_dont_need, new DialogClickListener(this, 7, pref))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        }
    }

    /**
     * Closes the previously tracked dialog before tracking and showing the new one, so only one
     * tracked dialog is open at a time.
     */
    public final void showDialog(AlertDialog dialog) {
        dismissDialog();
        dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * Closes the internal camera2 capture and the screen capture in the service; the USB cameras
     * are not touched here.
     */
    public final void releaseCameras()
    {
        if (cameraService == null) return;
        cameraService.closeCamera2();
        cameraService.releaseScreenCapture();
    }

    /**
     * Applies the camera-active flag to the whole UI: it enables the record, snapshot, server and
     * RTMP buttons, hides the general prompt, shows per-side prompts where no camera is present
     * and keeps the screen on only while the flag is true. onStart calls it with false so the UI
     * starts in the no-camera state. Any exception is ignored, so a missing view stops the update
     * silently.
     */
    public final void updateCameraState(boolean startService)
    {
        try {
            findViewById(R.id.floating_action_record).setEnabled(startService);
            findViewById(R.id.floating_action_snapshot).setEnabled(startService);
            findViewById(R.id.floating_action_server).setEnabled(startService);
            findViewById(R.id.floating_action_rtmp).setEnabled(startService);
            findViewById(R.id.textViewUVCPrompts).setVisibility(startService ? View.GONE : View.VISIBLE);

            if (cameraService != null) {
                UVCCamera[] cams = cameraService.getCameras();
                SuperCamera superCamera = cameraService.superCamera;
                // A super camera counts as the left slot even without a UVC camera in slot 0.
                final boolean hasLeft = cams[0] != null || superCamera != null;
                final boolean hasRight = cams[1] != null;
                findViewById(R.id.textViewUVCPromptL).setVisibility(hasLeft ? View.GONE : View.VISIBLE);
                findViewById(R.id.textViewUVCPromptR).setVisibility(hasRight ? View.GONE : View.VISIBLE);
                if (startService && showFps) {
                    // Labels of missing cameras are blanked so stale rates do not remain visible.
                    if (cams[0] == null) fpsLabels[0].setText("");
                    if (cams[1] == null) fpsLabels[1].setText("");
                    fpsLabels[0].setVisibility(View.VISIBLE);
                    fpsLabels[1].setVisibility(View.VISIBLE);
                } else {
                    fpsLabels[0].setText("");
                    fpsLabels[1].setText("");
                    fpsLabels[0].setVisibility(View.GONE);
                    fpsLabels[1].setVisibility(View.GONE);
                }
                if (startService && (cameraService.displayGps || cameraService.mShowSpeed)) {
                    findViewById(R.id.textViewGPS).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.textViewGPS).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.textViewUVCPromptL).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewUVCPromptR).setVisibility(View.VISIBLE);
                fpsLabels[0].setVisibility(View.GONE);
                fpsLabels[1].setVisibility(View.GONE);
                findViewById(R.id.textViewGPS).setVisibility(View.GONE);
            }
            // The menu button shows only with active cameras outside full screen.
            if (startService && !fullScreen) {
                fabMenu.showMenuButton(true);
            } else {
                fabMenu.hideMenuButton(true);
            }
            if (!startService) {
                // With no active cameras the controls panel closes and the volume overlay hides.
                showCameraControls(0, false);
                volumeView.findViewById(R.id.volume).setVisibility(View.GONE);
            }
            updateCameraLayout();
            // Makes the platform call onPrepareOptionsMenu again, where item visibility follows
            // the new camera state.
            invalidateOptionsMenu();
            final Window window = getWindow();
            if (startService) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggles the camera controls panel: it opens only when showControls is true and the panel is
     * empty; every other call, including showControls true while already open, empties and hides
     * it and shows the ad container again. The panel view is cached in videoOptionsRef and reused;
     * its close button keeps the camera id of the call that first created it.
     */
    public final void showCameraControls(int id, boolean showControls) {
        final FrameLayout camCon = findViewById(R.id.cameraControl);
        if (showControls && camCon.getChildCount() == 0) {
            findViewById(R.id.adcontainer).setVisibility(View.GONE);
            // The cached panel may have been collected, in which case a new one is built.
            VideoOptionsView optionsView = (VideoOptionsView) AppUtils.getReferent(videoOptionsRef);
            if (optionsView == null) {
                optionsView = new VideoOptionsView(this);
                optionsView.cameraId = 0;
                optionsView.initViews();
                optionsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                final View.OnClickListener closeListener = new CloseButtonListener(this, id, 1);
                ((Button) optionsView.findViewById(R.id.buttonClose)).setOnClickListener(closeListener);
                videoOptionsRef = new WeakReference<>(optionsView);
            }
            if (cameraService != null) {
                // Every control is tagged with the camera id so one panel can serve either camera;
                // updateControls then loads that camera's current values.
                optionsView.serviceRef = new WeakReference<>(cameraService);
                optionsView.cameraId = id;
                optionsView.brightnessBar.setTag(id);
                optionsView.contrastBar.setTag(id);
                optionsView.hueBar.setTag(id);
                optionsView.saturationBar.setTag(id);
                optionsView.sharpnessBar.setTag(id);
                optionsView.gammaBar.setTag(id);
                optionsView.whiteBalanceBar.setTag(id);
                optionsView.gainBar.setTag(id);
                optionsView.irisBar.setTag(id);
                optionsView.focusBar.setTag(id);
                optionsView.backlightCompBar.setTag(id);
                optionsView.panBar.setTag(id);
                optionsView.tiltBar.setTag(id);
                optionsView.zoomBar.setTag(id);
                optionsView.rollBar.setTag(id);
                optionsView.exposureBar.setTag(id);
                optionsView.autoFocusBox.setTag(id);
                optionsView.whiteBalanceBox.setTag(id);
                optionsView.exposureModeBox.setTag(id);
                optionsView.contrastBox.setTag(id);
                optionsView.hueBox.setTag(id);
                RadioGroup radioGroup = optionsView.findViewById(R.id.radioGroupFreq);
                radioGroup.setTag(id);
                optionsView.findViewById(R.id.buttonReset).setTag(id);
                optionsView.updateControls(cameraService.getCamera(id));
            }
            camCon.addView(optionsView);
            camCon.setVisibility(View.VISIBLE);
        } else {
            camCon.removeAllViews();
            camCon.setVisibility(View.GONE);
            findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is finished when the app's signature check fails.
        if (!AppUtils.hasValidSignature(this)) {
            finish();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showFps = prefs.getBoolean("disp_fps", false);
        pipViewEnabled = prefs.getBoolean("pip_view", true);

        // A missing "uvc_deinterlace" value is set to "1" once; commit writes it synchronously so
        // later reads see it.
        if (prefs.getString("uvc_deinterlace", null) == null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("uvc_deinterlace", "1");
            edit.commit();
        }
        // Locks to sensor landscape when device rotation is to be ignored, and otherwise leaves
        // orientation to the system; onActivityResult repeats this after settings.
        if (prefs.getBoolean("ignore_device_rotation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // An unparsable stored index falls back to 0 before indexing the ratio table.
        int ratioIdx = AppUtils.parseIntOrDefault(0, prefs.getString("video_aspect_ratio", "0"));
        aspectRatio = SettingsActivity.ASPECT_RATIOS[ratioIdx];

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FINISH_BROADCAST_ACTION);
        // LocalBroadcastManager keeps the broadcast inside this process.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(finishReceiver, intentFilter);
        // From API 28 the layout draws edge to edge: system bars are transparent with light icons,
        // and the window may draw into the display cutout, always on API 30 and above and only
        // along the short edges on 28 and 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

            final Window window = getWindow();
            final View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, decorView);
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
            final WindowManager.LayoutParams windowParams = getWindow().getAttributes();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                SneakyThrows.setLayoutInDisplayCutoutMode(windowParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
            } else {
                SneakyThrows.setLayoutInDisplayCutoutMode(windowParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            }
            // The attributes are read, changed and set back; changing the read copy alone would
            // not update the window.
            getWindow().setAttributes(windowParams);
        }
        setContentView(R.layout.activity_main);

        // The same insets listener serves the server panel and the floating button container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            InsetsListener contentInsetsListener = new InsetsListener(17);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.server_content), contentInsetsListener);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.fab_container), contentInsetsListener);
        }
        ViewGroup viewGroup = findViewById(R.id.tb_toolbar);
        final Toolbar myToolbar = createToolbar();
        viewGroup.addView(myToolbar);
        // The toolbar must be added to its container before setSupportActionBar makes it the
        // action bar.
        setSupportActionBar(myToolbar);
        AdView adView = createBannerAd();
        if (adView != null) {
            ViewGroup adContainer = findViewById(R.id.adcontainer);
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
        // Reward period lasts five hours
        if (BaseAppActivity.adsDisabled && System.currentTimeMillis() - BaseAppActivity.lastAdTime > 18000000L) {
            BaseAppActivity.adsDisabled = false;
        }
        ConsentRequestParameters consentListener = new ConsentRequestParameters.Builder().build();
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(getApplicationContext());
        consentManager = consent;
        AdCallback onConsentSuccess = new AdCallback(this);
        AdCallback onConsentFailure = new AdCallback(this);
        consent.requestConsentInfoUpdate(this, consentListener, onConsentSuccess, onConsentFailure);
        // canRequestAds reflects consent stored from earlier sessions, so ads can load at once
        // without waiting for the update above to finish.
        if (consentManager.canRequestAds()) {
            loadAds();
        }
        recordButton = findViewById(R.id.floating_action_record);
        recordPauseButton = findViewById(R.id.floating_action_record_pause);
        actionReceiver = new CameraStatusReceiver(this, 1);
        uvcPromptInfo = findViewById(R.id.textViewUVCPromptInfo);
        uvcPromptInfo1 = findViewById(R.id.textViewUVCPromptInfo1);
        uvcPromptInfo2 = findViewById(R.id.textViewUVCPromptInfo2);
        primaryVuMeter = findViewById(R.id.vuView1);
        secondaryVuMeter = findViewById(R.id.vuView2);
        if (prefs.getBoolean("disp_audio_indicator", true)) {
            primaryVuMeter.setVisibility(View.VISIBLE);
            secondaryVuMeter.setVisibility(View.VISIBLE);
        } else {
            primaryVuMeter.setVisibility(View.GONE);
            secondaryVuMeter.setVisibility(View.GONE);
        }

        findViewById(android.R.id.content).setOnClickListener(new ActionClickListener(this, 0));

        fpsLabels[0] = findViewById(R.id.textViewFps1);
        fpsLabels[1] = findViewById(R.id.textViewFps2);
        rtmpButton = findViewById(R.id.floating_action_rtmp);
        rtmpLabel = findViewById(R.id.textViewRTMP);
        volumeView = findViewById(R.id.volume_view);
        final Configuration orientationConfig = getResources().getConfiguration();
        // Zoom limits start from orientation alone, 0.2 to 1.0 in landscape and 1.0 to 7.0 in
        // portrait; updateZoomLevels later also checks whether both cameras are open.
        for (int i = 0; i < cameraViews.length; ++i) {
            cameraViews[i] = findViewById(getResources().getIdentifier("camera_view_" + i, "id", getPackageName()));
            // Math.min gives camera index 0 to slot 0 and index 1 to slots 1 and 2, since both of
            // those can show the secondary camera.
            cameraSurfaceListeners[i] = new CameraSurfaceListener(this, cameraViews[i], Math.min(i, 1));
            cameraViews[i].maxScale = orientationConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1.0f : 7.0f;
            cameraViews[i].minScale = orientationConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.2f : 1.0f;
        }
        // In the dual layout the slots are swapped so slot 1 holds camera_view_2, and the now
        // unused view and its container are hidden, the same state updateCameraLayout builds.
        if (isDualCameraLayout()) {
            swapCameraViews();
            cameraViews[2].setVisibility(View.GONE);
            findViewById(R.id.camera_container_view_1).setVisibility(View.GONE);
        }
        internalCameraView = findViewById(R.id.internal_camera_view);
        internalCameraView.setSurfaceTextureListener(internalSurfaceListener);
        internalScreenView = findViewById(R.id.internal_screen_view);
        internalScreenView.setSurfaceTextureListener(screenSurfaceListener);
        cameraViews[0].addOnLayoutChangeListener(previewLayoutListener);
        findViewById(R.id.camera_view).addOnLayoutChangeListener(cameraViewLayoutListener);
        volumeView.setOnTouchListener(new VolumeTouchListener(this));
        fabMenu = findViewById(R.id.fab);
        // Hidden without animation until updateCameraState reports active cameras.
        fabMenu.hideMenuButton(false);
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setOnMenuToggleListener(new MenuToggleListener(this));
        FloatingActionButton serverModeButton = findViewById(R.id.floating_action_server);
        serverModeButton.setOnClickListener(new ClickHandler(this, 0, serverModeButton));
        recordButton.setOnClickListener(new ActionClickListener(this, 2));
        recordPauseButton.setOnClickListener(new ActionClickListener(this, 3));
        findViewById(R.id.floating_action_snapshot).setOnClickListener(new ActionClickListener(this, 4));
        Button qrButton = findViewById(R.id.buttonQRCode);
        qrButton.setOnClickListener(new ClickHandler(this, 1, qrButton));
        findViewById(R.id.buttonConnect).setOnClickListener(new ActionClickListener(this, 5));
        Button clientsButton = findViewById(R.id.buttonClient);
        // The clients button starts at a count of 0.
        clientsButton.setText(getString(R.string.client, 0));
        clientsButton.setOnClickListener(new ActionClickListener(this, 6));
        rtspServerCheckBox = findViewById(R.id.checkBoxRtspServer);
        rtspServerCheckBox.setOnClickListener(new ActionClickListener(this, 7));
        rtmpButton.setOnClickListener(new ActionClickListener(this, 1));
        // Applied after all views are found, since enterFullScreen reaches the toolbar, menu and
        // meters.
        if (prefs.getBoolean("full_screen_startup", false)) enterFullScreen();
        if (!prefs.getBoolean("do_not_open_app", false)) {
            GeneralFragment.setUsbReceiverEnabled(this);
        }
        // On API 28 and later with a matching target, the camera permission and, where the
        // platform defines it, a device-specific USB camera permission are collected if not yet
        // granted. getPermissionInfo throws for an unknown permission, which is caught and
        // skipped. With nothing missing the notification prompt runs now; otherwise the permission
        // dialog runs first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.P) {
            java.util.ArrayList<String> permissions = new java.util.ArrayList<>();
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.CAMERA");
            }
            try {
                final PermissionInfo pi = getPackageManager().getPermissionInfo("horizonos.permission.USB_CAMERA", 0);
                if (pi != null && ContextCompat.checkSelfPermission(MainActivity.this, pi.name) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(pi.name);
                }
            } catch (Exception ignored) {
            }
            if (permissions.isEmpty()) {
                requestNotificationPermission();
            } else {
                final String[] requiredPermissions = new String[permissions.size()];
                permissions.toArray(requiredPermissions);
                showPermissionDialog(requiredPermissions);
            }
        } else {
            requestNotificationPermission();
        }
        // The delayed startup prompt is scheduled only once per process and only when Play
        // services report 0, the library's success code; it runs 1000 ms later on this thread.
        if (!startupPromptShown && GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(getApplicationContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0) {
            startupPromptShown = true;
            new Handler().postDelayed(new DelayedStartListener(this, 0), 1000L);
        }
        // Shown while the "remove_device_warning_shown" preference reads false.
        if (!prefs.getBoolean("remove_device_warning_shown", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.remove_device_warning)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new ActivityDialogClickListener(this, 1))
                    .create().show();
        }
        // Uses its own "_startup" key, so dismissing this notice forever does not affect the
        // notice under other keys.
        showUvcPermissionIssue("_startup");
        // Detect an installed Pro edition by its signing certificate
        PackageManager pm = getPackageManager();
        boolean proInstalled = false;
        try {
            // Hashes the first signing certificate of the separate paid package with SHA-1 and
            // compares the Base64 result with two known values. If the package is absent, lookup
            // throws and proInstalled stays false.
            byte[] rawCert = pm.getPackageInfo("com.gallalio.android.usbdualcamerapro", PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA).signatures[0].toByteArray();
            ByteArrayInputStream certStream = new ByteArrayInputStream(rawCert);
            byte[] derCert = CertificateFactory.getInstance("X.509").generateCertificate(certStream).getEncoded();
            String pubKey = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(derCert), Base64.DEFAULT).trim();
            proInstalled = pubKey.equals("3l32rzM7QPeQJ/UFUbo+dyOUTrA=") || pubKey.equals("hxqROAeoZvXH19hOOGHdzK7K/os=");
        } catch (Exception ignored) {
        }
        if (proInstalled) {
            new AlertDialog.Builder(this).setTitle(R.string.use_pro).setMessage(R.string.pro_installed_prompt).setCancelable(false).setPositiveButton(android.R.string.ok, new ActivityDialogClickListener(this, 2))
                    .setNegativeButton(android.R.string.cancel, null).create().show();
        }

        // serviceBound is set as soon as the start succeeds, before any binding, so onStart binds
        // once it finds the service running. A failed start clears it so onResume tries again.
        try {
            ContextCompat.startForegroundService(this, new Intent(this, USBCameraService.class));
            serviceBound = true;
        } catch (Exception e) {
            serviceBound = false;
        }

        OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
        BackPressCallback onBackPressedCallback = new BackPressCallback(MainActivity.this, 2);
        onBackPressedDispatcher.addCallback(onBackPressedCallback);
    }

    /**
     * Called when the ad library is ready; any banner built earlier is replaced with a new one.
     */
    @Override
    public final void onAdsInitialized() {
        ViewGroup adContainer = findViewById(R.id.adcontainer);
        if (adContainer != null) {
            adContainer.removeAllViews();
            AdView adView = createBannerAd();
            if (adView != null) {
                adContainer.addView(adView);
            }
        }
    }

    @Override
    public final void onAdsRefresh() {
        // The snackbar stays for 52000 ms, that is 52 seconds, unless dismissed.
        Snackbar rewardPrompt = Snackbar.make(findViewById(R.id.coordinator), R.string.get_reward_summary, 52000);
        rewardPrompt.setAction(R.string.get_reward, new ActionListener(4, this));
        rewardPrompt.show();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the service unless the user chose to keep it in the background, then undoes the
     * receiver and layout listener registrations made in onCreate.
     */
    @Override
    public final void onDestroy() {
        if (!exitRequested) stopService(new Intent(this, USBCameraService.class));
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(finishReceiver);
        findViewById(R.id.camera_view).removeOnLayoutChangeListener(cameraViewLayoutListener);
        cameraViews[0].removeOnLayoutChangeListener(previewLayoutListener);

        super.onDestroy();
    }

    /**
     * Gives remote controls without touch a way around the screen. Enter or center opens the
     * floating menu when nothing has focus; down from the content opens it, and down from a menu
     * button with no id closes it and returns focus to the content; up moves from the content to
     * the toolbar, or from the SSID text or RTSP box back to the content.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (getCurrentFocus() == null && !fabMenu.isMenuButtonHidden()) {
                    fabMenu.open(true);
                    fabMenu.requestFocus();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT: {
                final View current = getCurrentFocus();
                if (current != null) {
                    if (current.getId() == android.R.id.content) {
                        fabMenu.open(true);
                        fabMenu.requestFocus();
                        return true;
                    } else if (current instanceof FloatingActionButton) {
                        // -1 is View.NO_ID, so this matches floating buttons created without an
                        // id.
                        if (current.getId() == -1 && !fabMenu.isMenuButtonHidden()) {
                            fabMenu.close(true);
                            findViewById(android.R.id.content).requestFocus();
                            Toast.makeText(this, R.string.tv_toggle_fullscreen_prompt, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT: {
                final View current = getCurrentFocus();
                if (current != null) {
                    if (current.getId() == android.R.id.content) {
                        findViewById(R.id.tb_toolbar).requestFocus();
                        return true;
                    } else if (current.getId() == R.id.textViewWiFiSSID || current.getId() == R.id.checkBoxRtspServer) {
                        findViewById(android.R.id.content).requestFocus();
                        Toast.makeText(this, R.string.tv_toggle_fullscreen_prompt, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                break;
            }
            // Key code 255 toggles full screen.
            case 255: {
                toggleFullScreen();
                return true;
            }
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_MEDIA_RECORD: {
                // performClick runs the record button's own listener, so the key acts exactly like
                // a tap.
                findViewById(R.id.floating_action_record).performClick();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Pinch zoom and pan: every shown camera view follows the gestures made on the screen, then
     * the touch goes on as usual, so a tap still toggles full screen.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        for (ZoomableTextureView view : cameraViews) {
            if (view != null && view.isShown()) view.handleTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Without a service no item is handled here and the default handling runs.
        if (cameraService == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.item_get_pro:
                openProStore(MainActivity.this);
                break;
            case R.id.item_enter_pip: {
                showPipDialog();
                break;
            }
            case R.id.item_audio_in_routing: {
                // Lists audio inputs and marks the one in use. The in-use device comes from the
                // mic recorder, or else the mix recorder. While USB audio is being mixed with the
                // mic, USB input devices are left out. The checked row is the preferred device, or
                // row 0 if it is not listed.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am == null) return true;
                AudioDeviceInfo preferred = cameraService.audioInputDevice;
                AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
                java.util.ArrayList<String> names = new java.util.ArrayList<>();
                AudioDeviceInfo currentDevice;
                AudioRecord audioRecord = cameraService.micRecord;
                if (audioRecord != null) {
                    currentDevice = audioRecord.getRoutedDevice();
                } else {
                    AudioRecord mixRecord = cameraService.mixRecord;
                    currentDevice = mixRecord != null ? mixRecord.getRoutedDevice() : null;
                }
                boolean activeUsbAudio = cameraService.canMixMicWithUsbAudio() && cameraService.hasAudioSource();
                int currentIndex = 0;
                // The listed devices, in step with names, so a pick indexes the device it shows.
                java.util.ArrayList<AudioDeviceInfo> listed = new java.util.ArrayList<>();
                for (AudioDeviceInfo device : devices) {
                    if (activeUsbAudio && device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                        continue;
                    }
                    listed.add(device);
                    if (AppUtils.isSameAudioDevice(device, currentDevice)) {
                        names.add(AppUtils.describeAudioDevice(device) + " (" + getString(R.string.in_use) + ")");
                    } else {
                        names.add(AppUtils.describeAudioDevice(device));
                    }
                    if (AppUtils.isSameAudioDevice(device, preferred)) {
                        // Uses the position in names rather than in devices, since skipped USB
                        // devices make the two differ.
                        currentIndex = names.size() - 1;
                    }
                }
                String[] namesArray = new String[names.size()];
                names.toArray(namesArray);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("\uD83C\uDFA4" + item.getTitle())
                        .setSingleChoiceItems(namesArray, currentIndex, new DialogClickListener(this, 4, listed.toArray(new AudioDeviceInfo[0])))
                        .setPositiveButton(R.string.close, null)
                        .create();
                showDialog(dialog);
                return true;
            }
            case R.id.item_audio_out_routing: {
                showAudioRouting();
                return true;
            }
            case R.id.item_camera_overlay: {
                // Needs the camera permission and, where defined, a device-specific headset camera
                // permission. If any are missing they are requested under code 202, and
                // onRequestPermissionsResult opens the dialog once all are granted.
                java.util.ArrayList<String> permissions = new java.util.ArrayList<>();
                if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    permissions.add("android.permission.CAMERA");
                }
                try {
                    final PermissionInfo pi = getPackageManager().getPermissionInfo("horizonos.permission.HEADSET_CAMERA", 0);
                    if (pi != null) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, pi.name) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(pi.name);
                        }
                    }
                } catch (Exception ignored) {
                }
                if (permissions.isEmpty()) {
                    showCameraOverlayDialog(false);
                } else {
                    final String[] requiredPermissions = new String[permissions.size()];
                    permissions.toArray(requiredPermissions);
                    ActivityCompat.requestPermissions(MainActivity.this, requiredPermissions, REQUEST_MULTIPLE_MEDIA_OVERLAY_PERMISSIONS);
                }
                return true;
            }
            case R.id.item_screen_overlay: {
                showScreenOverlayDialog(false);
                return true;
            }
            case R.id.item_video_overlay: {
                // Blocked during motion detection like the video output options. The overlay
                // activity's result reloads the service settings under REQUEST_VIDEOOVERLAY_ID.
                if (cameraService != null && cameraService.motionDetector.isRunning()) {
                    Toast.makeText(MainActivity.this, R.string.cannot_change_size, Toast.LENGTH_LONG).show();
                    return true;
                }
                showCameraControls(0, false);
                startActivityForResult(new Intent(MainActivity.this, VideoOverlayActivity.class), REQUEST_VIDEOOVERLAY_ID);
                return true;
            }
            case R.id.item_usb_device: {
                showUsbDeviceDialog();
                break;
            }
            case R.id.item_vo: {
                showVideoOutputOptions();
                break;
            }
            case R.id.item_swap: {
                // Swapping is refused while capture is busy; the toast names connected clients
                // when there are any, and otherwise says the size cannot change.
                if (!cameraService.isCaptureIdle()) {
                    CameraHttpServer httpServer = cameraService.httpServer;
                    if (httpServer != null && (httpServer.hasStreamClients() || httpServer.hasAnyClient())) {
                        Toast.makeText(MainActivity.this, R.string.client_connected_cannot_control, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.cannot_change_size, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                final UVCCamera cameraLeft = cameraService.primaryCamera;
                final UVCCamera cameraRight = cameraService.secondaryCamera;
                // The primary camera's size is used, or the secondary's if there is no primary. A
                // ResizeTask then applies that same size, mode and frame interval with its final
                // argument set to true.
                final com.gallalio.android.USBVideo.Size curSize = cameraLeft != null ? cameraLeft.getCurrentSize() : (cameraRight != null ? cameraRight.getCurrentSize() : null);
                if (curSize != null)
                    cameraService.postTask(new ResizeTask(cameraService, curSize.width, curSize.height, cameraService.cameraMode, cameraService.frameInterval, true));
                return true;
            }
            // With one camera, the sizes come from whichever of the two slots holds it; if both or
            // neither slot hold a camera the list stays null and a toast is shown. With more
            // cameras the service's combined size list is loaded once, cached in frameBuffers and
            // wrapped as one group under key Integer.MAX_VALUE. The two SizeSelectionListener
            // modes, 0 and 1, tell the two cases apart.
            case R.id.item_image_size: {
                final UVCCamera cameraLeft = cameraService.primaryCamera;
                final UVCCamera cameraRight = cameraService.secondaryCamera;
                final com.gallalio.android.USBVideo.Size curSize = cameraLeft != null ? cameraLeft.getCurrentSize() : (cameraRight != null ? cameraRight.getCurrentSize() : null);
                // No open camera means no current size, so nothing opens.
                if (curSize == null) return true;
                showCameraControls(0, false);
                final int cn = cameraService.getCameraCount();
                if (cn == 1) {
                    final UVCCamera[] cams = {cameraService.primaryCamera, cameraService.secondaryCamera};
                    SparseArray support_size = null;
                    if (cams[0] != null && cams[1] == null) {
                        support_size = cams[0].getSizesByFormat();
                    } else if (cams[0] == null && cams[1] != null) {
                        support_size = cams[1].getSizesByFormat();
                    }
                    if (support_size == null || support_size.size() == 0) {
                        Toast.makeText(MainActivity.this, R.string.app_could_not_change_video_size, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    final VideoFormatView videoFormatView = new VideoFormatView(MainActivity.this);
                    videoFormatView.setFormats(support_size, curSize);
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.video_format)
                            .setView(videoFormatView)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new SizeSelectionListener(MainActivity.this, videoFormatView, curSize, 0))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    showDialog(dialog);
                    return true;
                }
                if (cameraService.frameBuffers == null) {
                    cameraService.frameBuffers = cameraService.loadSizes();
                }
                java.util.ArrayList frameBuffers = cameraService.frameBuffers;
                if (frameBuffers.isEmpty()) {
                    Toast.makeText(MainActivity.this, R.string.app_could_not_change_video_size, Toast.LENGTH_LONG).show();
                    return true;
                }
                SparseArray support_size = new SparseArray<>();
                support_size.put(Integer.MAX_VALUE, frameBuffers);
                final VideoFormatView videoFormatView = new VideoFormatView(MainActivity.this);
                videoFormatView.setFormats(support_size, curSize);
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.video_format)
                        .setView(videoFormatView)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new SizeSelectionListener(MainActivity.this, videoFormatView, curSize, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                showDialog(dialog);
                return true;
            }
            case R.id.item_safely_eject: {
                // Closes camera2 and screen capture first, then queues CameraServiceTask mode 0 on
                // the service.
                USBCameraService service = cameraService;
                service.closeCamera2();
                service.releaseScreenCapture();
                service.postTask(new CameraServiceTask(service, 0));
                return true;
            }
            case R.id.item_audio_settings: {
                final FrameSize frameSize = cameraService.getAudioConfig();
                final java.util.ArrayList<FrameSize> allFormats = cameraService.getCommonAudioFormats();
                // Returns quietly when the service has no audio configuration, and with a toast
                // when the mic can be mixed with USB audio, since the format cannot change then.
                if (frameSize == null) return true;
                int bitRes = frameSize.bitDepth;
                int sampleRate = frameSize.sampleRate;
                int channel = frameSize.channels;
                if (cameraService.canMixMicWithUsbAudio()) {
                    Toast.makeText(MainActivity.this, R.string.unable_to_change_audio_settings_prompt, Toast.LENGTH_LONG).show();
                    return true;
                }
                showCameraControls(0, false);
                final AudioFormatView audioFormatView = new AudioFormatView(MainActivity.this);
                audioFormatView.initViews();
                String devname = cameraService.describeAudioInputs();
                {
                    java.util.ArrayList<Integer> bitResolutions = new java.util.ArrayList<Integer>();
                    java.util.ArrayList<Integer> sampleRates = new java.util.ArrayList<Integer>();
                    java.util.ArrayList<Integer> channels = new java.util.ArrayList<Integer>();
                    // Each spinner lists distinct values in first-seen order. With formats (2 ch,
                    // 16 bit, 48000), (1 ch, 16 bit, 44100) and (2 ch, 24 bit, 48000) the lists
                    // become channels [2, 1], rates [48000, 44100] and depths [16, 24]. With no
                    // format list, only the current values are offered.
                    if (allFormats.isEmpty()) {
                        if (channel > 0) channels.add(channel);
                        sampleRates.add(sampleRate);
                        bitResolutions.add(bitRes);
                    } else {
                        for (FrameSize format : allFormats) {
                            int channel1 = format.channels;
                            int depth = format.bitDepth;
                            int rate = format.sampleRate;
                            if (!channels.contains(channel1)) {
                                // Channel counts of zero or less are never listed; if none remain
                                // the channel row is hidden.
                                if (channel1 > 0) channels.add(channel1);
                            }
                            if (!sampleRates.contains(rate)) sampleRates.add(rate);
                            if (!bitResolutions.contains(depth)) bitResolutions.add(depth);
                        }
                    }
                    if (channels.isEmpty()) {
                        ((View) audioFormatView.channelSpinner.getParent()).setVisibility(View.GONE);
                    } else {
                        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(audioFormatView.getContext(), android.R.layout.simple_spinner_item, channels);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        audioFormatView.channelSpinner.setAdapter(adapter);
                        // getPosition returns -1 when the current value is not in the list.
                        audioFormatView.channelSpinner.setSelection(adapter.getPosition(channel));
                    }
                    ArrayAdapter<Integer> adapter = new ArrayAdapter<>(audioFormatView.getContext(), android.R.layout.simple_spinner_item, sampleRates);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    audioFormatView.sampleRateSpinner.setAdapter(adapter);
                    audioFormatView.sampleRateSpinner.setSelection(adapter.getPosition(sampleRate));

                    adapter = new ArrayAdapter<>(audioFormatView.getContext(), android.R.layout.simple_spinner_item, bitResolutions);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    audioFormatView.bitSpinner.setAdapter(adapter);
                    audioFormatView.bitSpinner.setSelection(adapter.getPosition(bitRes));
                }
                ((TextView) audioFormatView.findViewById(R.id.tv_audio_device)).setText(devname);
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.usb_audio_format)
                        .setView(audioFormatView)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new ShareItemClickListener(MainActivity.this, audioFormatView, frameSize, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                showDialog(dialog);
                return true;
            }
            case R.id.item_mix_volume: {
                // Opens only with two USB audio inputs or with mic mixing available.
                if ((cameraService.usbAudio == null || cameraService.secondAudio == null) && !cameraService.canMixMicWithUsbAudio()) return true;
                final MixVolumeView mixVolumeView = new MixVolumeView(MainActivity.this);
                mixVolumeView.initViews();
                final String[] deviceNames = new String[2];
                final USBCameraService service = cameraService;
                mixVolumeView.serviceRef = new WeakReference<>(service);
                // Gains are stored as fractions and shown as percent: 0.75 becomes 75 on the bar
                // and "75%" in its label.
                mixVolumeView.usbAudioSeekBar.setProgress((int) (service.micVolume * 100.0F));
                mixVolumeView.usbAudioSecondarySeekBar.setProgress((int) (service.usbAudioSecondaryMixVolume * 100.0F));
                mixVolumeView.builtInMicSeekBar.setProgress((int) (service.builtInMicMixVolume * 100.0F));
                mixVolumeView.audioOutputSeekBar.setProgress((int) (service.outputMixGain * 100.0F));
                mixVolumeView.usbAudioVolText.setText(mixVolumeView.usbAudioSeekBar.getProgress() + "%");
                mixVolumeView.usbAudioSecondaryVolText.setText(mixVolumeView.usbAudioSecondarySeekBar.getProgress() + "%");
                mixVolumeView.builtInMicVolText.setText(mixVolumeView.builtInMicSeekBar.getProgress() + "%");
                mixVolumeView.audioOutputVolText.setText(mixVolumeView.audioOutputSeekBar.getProgress() + "%");
                deviceNames[0] = service.describeAudioInput(service.usbAudio);
                deviceNames[1] = service.describeAudioInput(service.secondAudio);
                // Without a USB audio source the first row controls the built-in mic, so it is
                // labelled that way.
                mixVolumeView.usbAudioLabel.setText(service.hasAudioSource() ? deviceNames[0] : service.getString(R.string.built_in_mic));
                mixVolumeView.usbAudioSecondaryLabel.setText(deviceNames[1]);
                mixVolumeView.findViewById(R.id.ll_usb_audio_secondary)
                        .setVisibility(service.usbAudio != null && service.secondAudio != null ? View.VISIBLE : View.GONE);
                mixVolumeView.findViewById(R.id.ll_built_in_mic_vol)
                        .setVisibility(service.canMixMicWithUsbAudio() ? View.VISIBLE : View.GONE);
                mixVolumeView.findViewById(R.id.ll_audio_output_vol)
                        .setVisibility(service.isScreenCaptureActive() ? View.VISIBLE : View.GONE);
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.mix_volume)
                        .setView(mixVolumeView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close, new ActivityDialogClickListener(this, 6))
                        .create();
                showDialog(dialog);
                return true;
            }
            case R.id.item_motion_detection: {
                if (cameraService == null) return true;
                // The same item stops detection when it runs. Otherwise, with no camera, the USB
                // device dialog opens; with a camera that is not busy, a prompt shows the
                // "motion_timeout" preference, 15 by default.
                boolean isMdEnabled = cameraService.motionDetector.isRunning();
                if (isMdEnabled) {
                    cameraService.stopMotionDetection();
                } else {
                    if (!cameraService.hasAnyCamera()) {
                        showUsbDeviceDialog();
                    } else if (cameraService.hasAnyCamera() && !cameraService.cameraBusy) {
                        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.motion_detection)
                                .setMessage(getString(R.string.motion_detection_prompt, prefs.getInt("motion_timeout", 15)))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.motion_detection, new ActivityDialogClickListener(this, 13))
                                .create();
                        showDialog(dialog);
                    }
                }
                return true;
            }
            case R.id.item_enter_background: {
                exitToBackground();
                break;
            }
            case R.id.item_exit: {
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(R.string.exit_prompt).setPositiveButton(android.R.string.yes, new ActivityDialogClickListener(this, 17)).setNegativeButton(android.R.string.no, null).setNeutralButton(R.string.background, new ActivityDialogClickListener(this, 20)).show();
                break;
            }
            case R.id.item_flip_x: {
                // With two cameras the user picks one. Otherwise each present camera is flipped,
                // index 0 for the super camera and the primary UVC camera and index 1 for the
                // secondary.
                if (cameraService.hasBothCameras()) {
                    showFlipDialog(true);
                    break;
                }
                if (cameraService.superCamera != null) {
                    toggleFlipHorizontal(0);
                }
                final UVCCamera[] cams = cameraService.getCameras();
                if (cams[0] != null) {
                    toggleFlipHorizontal(0);
                }
                if (cams[1] != null) {
                    toggleFlipHorizontal(1);
                }
                break;
            }
            case R.id.item_flip_y: {
                if (cameraService.hasBothCameras()) {
                    showFlipDialog(false);
                    break;
                }
                if (cameraService.superCamera != null) {
                    toggleFlipVertical(0);
                }
                final UVCCamera[] cams = cameraService.getCameras();
                if (cams[0] != null) {
                    toggleFlipVertical(0);
                }
                if (cams[1] != null) {
                    toggleFlipVertical(1);
                }
                break;
            }
            case R.id.item_flip_reset: {
                if (cameraService.superCamera != null) {
                    resetFlip(0);
                }
                final UVCCamera[] cams = cameraService.getCameras();
                if (cams[0] != null) {
                    resetFlip(0);
                }
                if (cams[1] != null) {
                    resetFlip(1);
                }
                break;
            }
            case R.id.item_rotate_none:
            case R.id.item_rotate_90:
            case R.id.item_rotate_180:
            case R.id.item_rotate_270: {
                // Menu items map to quarter turns: none 0, 90° 1, 180° 2, 270° 3.
                int toRotate = 0;
                if (item.getItemId() == R.id.item_rotate_90) {
                    toRotate = 1;
                } else if (item.getItemId() == R.id.item_rotate_180) {
                    toRotate = 2;
                } else if (item.getItemId() == R.id.item_rotate_270) {
                    toRotate = 3;
                }
                int curRotate = cameraService.getCameraFormat();
                boolean sameSizeTransform;
                // Turns of the same parity keep width and height, so going from 0 to 2 keeps the
                // frame size and going from 0 to 1 swaps it. An unknown current value counts as
                // keeping the size.
                switch (curRotate) {
                    case 0:
                    case 2:
                        sameSizeTransform = toRotate == 0 || toRotate == 2;
                        break;
                    case 1:
                    case 3:
                        sameSizeTransform = toRotate == 1 || toRotate == 3;
                        break;
                    default:
                        sameSizeTransform = true;
                        break;
                }
                // A size-changing rotation is only allowed while capture is idle.
                if (!sameSizeTransform && !cameraService.isCaptureIdle()) {
                    Toast.makeText(MainActivity.this, R.string.unable_rotate_prompt, Toast.LENGTH_LONG).show();
                    break;
                }
                if (cameraService.hasAnyCamera()) {
                    final UVCCamera cameraLeft = cameraService.primaryCamera;
                    final UVCCamera cameraRight = cameraService.secondaryCamera;
                    final SuperCamera superCamera = cameraService.superCamera;
                    if (cameraLeft != null) {
                        cameraLeft.setOutputRotate(toRotate);
                    }
                    if (cameraRight != null) {
                        cameraRight.setOutputRotate(toRotate);
                    }
                    if (superCamera != null) {
                        superCamera.setOutputRotate(toRotate);
                    }
                    // A size change resets the service's pending state; a same-size change instead
                    // lays out the internal camera and screen overlays again at once.
                    if (!sameSizeTransform) cameraService.resetPendingState();
                    cameraService.saveFrameSettings();
                    if (sameSizeTransform) {
                        updateInternalCameraLayout();
                        layoutScreenView();
                    }
                    // A local that shadows the field; the field is read explicitly through
                    // this.aspectRatio below.
                    double aspectRatio = getAspectRatioValue();
                    for (ZoomableTextureView view : cameraViews) {
                        view.setAspectRatio(aspectRatio, this.aspectRatio == -1.0);
                    }
                    // Meter views are reattached only while visible.
                    if (primaryVuMeter.getVisibility() == View.VISIBLE) {
                        cameraService.setMeterViews(primaryVuMeter, secondaryVuMeter);
                    }
                }
                break;
            }
            case R.id.item_adjust: {
                fabMenu.close(true);
                // A second press while the panel is open closes it.
                boolean hideCon = findViewById(R.id.cameraControl).getVisibility() == View.VISIBLE;
                if (hideCon) {
                    showCameraControls(0, false);
                    return true;
                }
                if (cameraService.hasBothCameras()) {
                    if (cameraService == null) return true;
                    try {
                        String[] names = getCameraNames();
                        showDialog(new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.adjust)
                                .setPositiveButton(android.R.string.cancel, null)
                                .setItems(names, new ActivityDialogClickListener(this, 11))
                                .create());
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                // With one camera, the controls open for the first UVC slot holding a camera; if
                // neither slot does, nothing opens.
                final UVCCamera[] cams = cameraService.getCameras();
                for (int i = 0; i < 2; ++i) {
                    if (cams[i] != null) {
                        showCameraControls(i, true);
                        return true;
                    }
                }
                return true;
            }
            case R.id.item_device_infos: {
                showDeviceInfos();
                break;
            }
            case R.id.item_settings: {
                openSettings(null);
                return true;
            }
        }
        // Items that break out of the switch also reach the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds what depends on the new configuration: the toolbar, the split direction of
     * camera_view and the banner ad. setSupportActionBar(null) comes first so the old toolbar is
     * no longer the action bar when it is removed. Zoom limits and picture-in-picture parameters
     * are updated after the superclass call.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        final ViewGroup viewGroup = findViewById(R.id.tb_toolbar);
        setSupportActionBar(null);
        viewGroup.removeAllViews();
        Toolbar myToolbar = createToolbar();
        viewGroup.addView(myToolbar);
        setSupportActionBar(myToolbar);

        ((LinearLayout) findViewById(R.id.camera_view)).setOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        FrameLayout frameLayout = findViewById(R.id.adcontainer);
        if (frameLayout != null) {
            frameLayout.removeAllViews();
            AdView adView = createBannerAd();
            if (adView != null) {
                frameLayout.addView(adView);
            }
        }
        super.onConfigurationChanged(newConfig);

        updateZoomLevels();
        enterPipIfActive();
    }

    /**
     * Landscape with both cameras allows zooming out to 0.2 but not in past 1.0; every other case
     * allows 1.0 to 7.0. resetZoom runs only when the limits actually change, so repeated calls
     * keep the user's zoom.
     */
    public final void updateZoomLevels() {
        final Configuration orientationConfig = getResources().getConfiguration();
        final boolean blockMaxZoom = (orientationConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && cameraService != null && cameraService.hasBothCameras());
        for (ZoomableTextureView view : cameraViews) {
            final float maxScale = view.maxScale;
            final float minScale = view.minScale;
            if (blockMaxZoom) {
                if (maxScale != 1.0f || minScale != 0.2f) {
                    view.maxScale = 1.0f;
                    view.minScale = 0.2f;
                    view.resetZoom();
                }
            } else {
                if (maxScale != 7.0f || minScale != 1.0f) {
                    view.maxScale = 7.0f;
                    view.minScale = 1.0f;
                    view.resetZoom();
                }
            }
        }
    }

    /**
     * Entering picture-in-picture goes full screen and also hides the server panel, recording and
     * GPS labels, logo, cable warning and level meters, and shrinks the prompt text. Leaving
     * restores those from the service state and relaunches this activity from the launcher so the
     * full window comes back.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, configuration);
        if (isInPictureInPictureMode) {
            enterFullScreen();

            findViewById(R.id.server_content).setVisibility(View.GONE);
            findViewById(R.id.textViewRecording).setVisibility(View.GONE);
            findViewById(R.id.textViewGPS).setVisibility(View.GONE);
            findViewById(R.id.imageViewLogo).setVisibility(View.GONE);
            findViewById(R.id.textViewUSBCableWarning).setVisibility(View.GONE);

            uvcPromptInfo.setTextAppearance(this, android.R.style.TextAppearance_Small);
            uvcPromptInfo1.setTextAppearance(this, android.R.style.TextAppearance_Small);
            uvcPromptInfo2.setTextAppearance(this, android.R.style.TextAppearance_Small);
            primaryVuMeter.setVisibility(View.GONE);
            secondaryVuMeter.setVisibility(View.GONE);
        } else {
            exitFullScreen();
            if (cameraService != null) {
                findViewById(R.id.server_content).setVisibility(cameraService.httpServer.serverStarted ? View.VISIBLE : View.GONE);
                findViewById(R.id.textViewRecording).setVisibility(cameraService.isRecording() ? View.VISIBLE : View.GONE);
                findViewById(R.id.textViewGPS).setVisibility(cameraService.displayGps || cameraService.mShowSpeed ? View.VISIBLE : View.GONE);
            }
            findViewById(R.id.imageViewLogo).setVisibility(View.VISIBLE);
            findViewById(R.id.textViewUSBCableWarning).setVisibility(View.VISIBLE);

            uvcPromptInfo.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            uvcPromptInfo1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            uvcPromptInfo2.setTextAppearance(this, android.R.style.TextAppearance_Medium);

            // Bring the full activity back to front after leaving PiP
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
        // The prompt text is set white in both cases, since setTextAppearance also sets the text
        // colour.
        uvcPromptInfo.setTextColor(Color.WHITE);
        uvcPromptInfo1.setTextColor(Color.WHITE);
        uvcPromptInfo2.setTextColor(Color.WHITE);
    }

    /**
     * Shows or hides items to match the service state. Audio input routing needs active capture
     * plus either mic mixing, or mixing requested without a USB audio source. Mix volume needs two
     * USB inputs or mic mixing with a source, or screen capture. Swap appears only with two
     * cameras, and with one or no camera the USB device item is always pinned to the bar.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (cameraService == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        final int cn = cameraService.getCameraCount();
        final boolean hasCamera = cn > 0;
        final boolean usbAudio = cameraService.hasAudioSource();
        final boolean isCaptureStarted = cameraService.hasAnyCamera();
        menu.findItem(R.id.item_adjust).setVisible(hasCamera);
        menu.findItem(R.id.item_safely_eject).setVisible(isCaptureStarted);
        menu.findItem(R.id.item_image_size).setVisible(hasCamera);
        menu.findItem(R.id.item_audio_settings).setVisible(usbAudio);
        menu.findItem(R.id.item_audio_out_routing).setVisible(usbAudio);
        menu.findItem(R.id.item_audio_in_routing).setVisible(isCaptureStarted && (!usbAudio && cameraService.mixWithUsbAudio || cameraService.canMixMicWithUsbAudio()));
        menu.findItem(R.id.item_overlay).setVisible(isCaptureStarted);
        menu.findItem(R.id.item_mix_volume).setVisible((usbAudio && (cameraService.usbAudio != null && cameraService.secondAudio != null || cameraService.canMixMicWithUsbAudio())) || (isCaptureStarted && cameraService.isScreenCaptureActive()));
        menu.findItem(R.id.item_flip).setVisible(isCaptureStarted);
        menu.findItem(R.id.item_rotate).setVisible(isCaptureStarted);
        menu.findItem(R.id.item_device_infos).setVisible(isCaptureStarted);

        menu.findItem(R.id.item_swap).setVisible(cn == 2);
        menu.findItem(R.id.item_usb_device).setShowAsActionFlags((cn == 2 ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS) | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The rotation item matching the current rotation is checked; other values check nothing.
        if (isCaptureStarted) {
            int curRotate = cameraService.getCameraFormat();
            switch (curRotate) {
                case 0:
                    menu.findItem(R.id.item_rotate_none).setChecked(true);
                    break;
                case 1:
                    menu.findItem(R.id.item_rotate_90).setChecked(true);
                    break;
                case 2:
                    menu.findItem(R.id.item_rotate_180).setChecked(true);
                    break;
                case 3:
                    menu.findItem(R.id.item_rotate_270).setChecked(true);
                    break;
                default:
                    break;
            }
        }
        MenuItem vo_item = menu.findItem(R.id.item_vo);
        if (cn > 1) vo_item.setVisible(true);
        else vo_item.setVisible(false);
        menu.findItem(R.id.item_get_pro).setVisible(true);
        menu.findItem(R.id.item_enter_pip).setVisible(true);
        // Busy or detecting disables adjust, flip, rotate and video output items and renames the
        // motion item to stop; the motion item itself is disabled only while busy.
        final boolean isMdEnabled = cameraService.cameraBusy || cameraService.motionDetector.isRunning();
        MenuItem item_md = menu.findItem(R.id.item_motion_detection);
        item_md.setTitle(isMdEnabled ? R.string.stop_detecting : R.string.motion_detection);
        item_md.setEnabled(!cameraService.cameraBusy);
        final int[] flip_items = {R.id.item_adjust, R.id.item_flip_x, R.id.item_flip_y, R.id.item_flip_reset, R.id.item_rotate_none, R.id.item_rotate_90, R.id.item_rotate_180, R.id.item_rotate_270, R.id.item_vo};
        for (int flip_item : flip_items) {
            menu.findItem(flip_item).setEnabled(!isMdEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MULTIPLE_PERMISSIONS: {
                // A cancelled request delivers empty arrays, so this loop runs zero times and the
                // grant path runs. Any single denial shows the permission dialog again with the
                // same list.
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog(permissions);
                        return;
                    }
                }
                // The service restarts so it runs with the new permissions, then notification
                // permission is asked for.
                restartService();
                requestNotificationPermission();
                break;
            }
            case REQUEST_FINE_LOCATION_PERMISSION: {
                TextView statusText = findViewById(R.id.textViewWiFiSSID);
                String ssid = getWifiSsid();
                // The SSID is shown only when it is known and Wi-Fi is connected; otherwise the
                // row hides.
                if (!TextUtils.isEmpty(ssid) && AppUtils.isWifiConnected(MainActivity.this)) {
                    statusText.setText("SSID: " + ssid);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.GONE);
                }
                break;
            }
            case REQUEST_MULTIPLE_MEDIA_OVERLAY_PERMISSIONS: {
                // Any denial drops the camera overlay request silently.
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                showCameraOverlayDialog(false);
                break;
            }
            case REQUEST_NOTIFICATION_RESTART_PERMISSION: {
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                restartService();
                requestNotificationPermission();
                break;
            }
            case REQUEST_WRITE_STORAGE_PERMISSION: {
                // Any denial shows a dialog pointing to the storage permission and settings.
                for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setCancelable(false)
                                .setMessage(R.string.write_storage_permission_prompt)
                                .setPositiveButton(android.R.string.ok, new ActivityDialogClickListener(this, 21))
                                .setNeutralButton(R.string.permission_settings, new ActivityDialogClickListener(this, 22))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setNeutralButton(R.string.settings, new ActivityDialogClickListener(this, 23))
                                .create().show();
                        return;
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Starts and binds the service if neither onCreate nor onStart left it bound, then sets the
     * split direction for the current orientation. The "pip_startup" prompt runs once per activity
     * instance, and only after the service is bound.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (!serviceBound) {
            try {
                Intent intent = new Intent(this, USBCameraService.class);
                ContextCompat.startForegroundService(this, intent);
                bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
                serviceBound = true;
            } catch (Exception ignored) {
            }
        }
        ((LinearLayout) findViewById(R.id.camera_view)).setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        if (serviceBound && !pipStartupShown) {
            pipStartupShown = true;
            if (prefs.getBoolean("pip_startup", false)) {
                showPipDialog();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The UI starts in the no-camera state until the service reports otherwise.
        updateCameraState(false);
        if (actionReceiver != null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName());
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(actionReceiver, intentFilter);
        }
        // Binds only when USBCameraService is found among running services. Otherwise serviceBound
        // is cleared so onResume, which runs next, starts and binds it again.
        if (serviceBound) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

                for (ActivityManager.RunningServiceInfo service : services) {
                    if (USBCameraService.class.getName().equals(service.service.getClassName())) {
                        bindService(new Intent(this, USBCameraService.class), serviceConnection, Context.BIND_IMPORTANT);
                        return;
                    }
                }
            }
            serviceBound = false;
        }
    }

    /**
     * Unregisters the receiver, releases this activity's camera bindings keyed by its hashCode,
     * unbinds, drops the service reference and releases every preview surface, so nothing holds
     * the views while the activity is stopped.
     */
    @Override
    public final void onStop() {
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(actionReceiver);
        }
        if (cameraService != null) {
            cameraService.releaseCamerasFor(hashCode(), true);
        }
        unbindService(serviceConnection);
        cameraService = null;
        for (CameraSurfaceListener surfaceListener : cameraSurfaceListeners) surfaceListener.releaseSurface();
        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_SETTINGS reloads every preference onCreate read: fps labels, picture-in-picture
        // view, level meters, orientation lock, toolbar title and aspect ratio.
        switch (requestCode) {
            case REQUEST_SETTINGS: {
                showFps = prefs.getBoolean("disp_fps", false);
                pipViewEnabled = prefs.getBoolean("pip_view", true);
                if (prefs.getBoolean("disp_audio_indicator", true)) {
                    primaryVuMeter.setVisibility(View.VISIBLE);
                    secondaryVuMeter.setVisibility(View.VISIBLE);
                } else {
                    primaryVuMeter.setVisibility(View.GONE);
                    secondaryVuMeter.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("ignore_device_rotation", false)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                final LinearLayout toolbarView = findViewById(R.id.tb_toolbar);
                // Only the first Toolbar child of the container is retitled.
                for (int i = 0, cnt = toolbarView.getChildCount(); i < cnt; i++) {
                    final View toolbarChild = toolbarView.getChildAt(i);
                    if (toolbarChild instanceof Toolbar) {
                        String customTitle = prefs.getString("custom_app_title", "");
                        ((Toolbar) toolbarChild).setTitle(TextUtils.isEmpty(customTitle) ? getString(R.string.app_name) : customTitle);
                        break;
                    }
                }
                int ratioIdx = AppUtils.parseIntOrDefault(0, prefs.getString("video_aspect_ratio", "0"));
                aspectRatio = SettingsActivity.ASPECT_RATIOS[ratioIdx];
                break;
            }
            case REQUEST_VO_OVERLAY_SETTINGS: {
                if (cameraService == null) return;
                // OK applies the new output settings only without stream clients and without
                // recording. Otherwise the reason is shown, the previous settings are written back
                // from the result extras with 66 and 16 as size and padding defaults, and the
                // method returns without relayout. Result code 11 applies the settings in every
                // case.
                if (resultCode == RESULT_OK) {
                    CameraHttpServer httpServer = cameraService.httpServer;
                    if (!(httpServer != null && httpServer.hasStreamClients()) && !cameraService.isRecording()) {
                        cameraService.applyVideoOutputSettings();
                    } else {
                        if (httpServer != null && httpServer.hasStreamClients()) {
                            showDialog(new AlertDialog.Builder(MainActivity.this).setTitle(R.string.server).setPositiveButton(android.R.string.ok, null).setMessage(R.string.client_connected_cannot_control).create());
                        } else if (cameraService.isRecording()) {
                            showDialog(new AlertDialog.Builder(MainActivity.this).setTitle(R.string.video_output).setPositiveButton(android.R.string.ok, null).setMessage(R.string.stop_recording).create());
                        }
                        if (data != null) {
                            // Restore the previous video output settings
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("video_output", data.getStringExtra("_extra_old_videooutput"));
                            editor.putString("pip_position", data.getStringExtra("_extra_old_pip_position"));
                            editor.putString("pip_quality", data.getStringExtra("_extra_old_pip_quality"));
                            editor.putInt("pip_size", data.getIntExtra("_extra_old_pip_size", 66));
                            editor.putInt("pip_padding", data.getIntExtra("_extra_old_pip_padding", 16));
                            editor.commit();
                        }
                        return;
                    }
                } else if (resultCode == 11) {
                    cameraService.applyVideoOutputSettings();
                }
                updateCameraLayout();
                break;
            }
            case REQUEST_VIDEOPROJECTION_ID:
            // A cancelled capture for the screen overlay hides its view; the camera overlay keeps
            // its key. Otherwise the screen overlay starts.
            case REQUEST_MEDIA_PROJECTION_ID: {
                if (cameraService == null) return;
                // Both codes hand the projection result to the service first.
                cameraService.startProjection(data, resultCode);
                if (requestCode == REQUEST_MEDIA_PROJECTION_ID) {
                    if (data == null) {
                        java.util.ArrayList<CameraEntry> cameraFormats = cameraService.cameraFormats;
                        internalScreenView.setVisibility(View.GONE);
                    } else {
                        cameraService.screenCaptureActive = true;
                        cameraService.startScreenOverlay();
                    }
                }
                break;
            }
            case REQUEST_VIDEOOVERLAY_ID: {
                if (cameraService == null) return;
                // Settings are reloaded, and the GPS label shows only with an open camera while
                // GPS or speed display is on.
                cameraService.loadSettings();
                if ((cameraService.hasAnyCamera() && (cameraService.displayGps || cameraService.mShowSpeed))) {
                    findViewById(R.id.textViewGPS).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.textViewGPS).setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Puts the preview views in the arrangement isDualCameraLayout chooses. In the dual layout
     * slot 1 is camera_view_2 and sized as the picture-in-picture view; in the split layout slot 1
     * is camera_view_1 beside slot 0, and each side shows only when it has a camera. Slot swaps go
     * through refreshPreviewSurfaces. Zoom limits are updated last.
     */
    public final void updateCameraLayout() {
        final boolean dual = isDualCameraLayout();
        if (dual) {
            // Slot 1 still holding camera_view_1 means the views are in split order and must be
            // swapped before the dual layout applies.
            if (cameraViews[1] == findViewById(R.id.camera_view_1)) {
                cameraViews[2].setVisibility(View.VISIBLE);
                cameraViews[1].setVisibility(View.GONE);
                cameraViews[0].setVisibility(View.VISIBLE);
                findViewById(R.id.camera_container_view_0).setVisibility(View.VISIBLE);
                findViewById(R.id.camera_container_view_1).setVisibility(View.GONE);
                refreshPreviewSurfaces();
            }

            if (videoWidth > 0 && videoHeight > 0 && cameraService != null) {
                final ViewGroup mainPanel = findViewById(R.id.camera_view);
                final FrameLayout.LayoutParams pipParams = (FrameLayout.LayoutParams) cameraViews[1].getLayoutParams();

                int panelWidth = mainPanel.getWidth();
                int panelHeight = mainPanel.getHeight();

                int pipSizePercent = cameraService.pipSize;
                int pipPaddingPercent = cameraService.pipPadding;

                // Size is a percent of half the video size and padding a percent of a quarter of
                // its width. For 1920×1080 video, size 66 and padding 16: width 960 × 66 / 100 =
                // 633, height 540 × 66 / 100 = 356, padding 480 × 16 / 100 = 76.
                int pipWidth = (videoWidth / 2) * pipSizePercent / 100;
                int pipHeight = (videoHeight / 2) * pipSizePercent / 100;

                int pipMarginTop;
                int pipMarginWidth;
                int padding = (videoWidth / 4) * pipPaddingPercent / 100;

                int pipPos = cameraService.pipPosition;

                // A panel as wide as the video has bars above and below, so the vertical margin
                // adds half the bar: in a 1920×1200 panel it is (1200 − 1080) / 2 + 76 = 136. A
                // panel as tall as the video moves the bar to the horizontal margin. Any other
                // panel gets no margins.
                if (panelWidth == videoWidth) {
                    pipMarginWidth = padding;
                    pipMarginTop = (panelHeight - videoHeight) / 2 + padding;
                } else if (panelHeight == videoHeight) {
                    pipMarginTop = padding;
                    pipMarginWidth = (panelWidth - videoWidth) / 2 + padding;
                } else {
                    pipMarginTop = 0;
                    pipMarginWidth = 0;
                }

                // Margins are cleared first so a margin from an earlier position does not stay
                // when the position changes.
                pipParams.setMargins(0, 0, 0, 0);
                // Positions 0 to 3 are the corners, 4 to 7 the edge centres and 8 the centre;
                // edge-centre positions use only the margin across their edge, and an unknown
                // value keeps the old gravity.
                switch (pipPos) {
                    case 0: pipParams.gravity = Gravity.TOP | Gravity.START; pipParams.leftMargin = pipMarginWidth; pipParams.topMargin = pipMarginTop; break;
                    case 1: pipParams.gravity = Gravity.TOP | Gravity.END; pipParams.rightMargin = pipMarginWidth; pipParams.topMargin = pipMarginTop; break;
                    case 2: pipParams.gravity = Gravity.BOTTOM | Gravity.START; pipParams.leftMargin = pipMarginWidth; pipParams.bottomMargin = pipMarginTop; break;
                    case 3: pipParams.gravity = Gravity.BOTTOM | Gravity.END; pipParams.rightMargin = pipMarginWidth; pipParams.bottomMargin = pipMarginTop; break;
                    case 4: pipParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; pipParams.topMargin = pipMarginTop; break;
                    case 5: pipParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START; pipParams.leftMargin = pipMarginWidth; break;
                    case 6: pipParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END; pipParams.rightMargin = pipMarginWidth; break;
                    case 7: pipParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; pipParams.bottomMargin = pipMarginTop; break;
                    case 8: pipParams.gravity = Gravity.CENTER; break;
                }

                pipParams.width = pipWidth;
                pipParams.height = pipHeight;

                cameraViews[1].setLayoutParams(pipParams);
            }

            findViewById(R.id.camera_view_2).setVisibility(View.VISIBLE);
            cameraViews[0].resetZoom();
            cameraViews[1].resetZoom();
        } else {
            // Slot 1 holding camera_view_2 means the views are still in dual order and are swapped
            // back.
            if (cameraViews[1] == findViewById(R.id.camera_view_2)) {
                refreshPreviewSurfaces();
                cameraViews[2].setVisibility(View.GONE);
                findViewById(R.id.camera_container_view_1).setVisibility(View.VISIBLE);
                cameraViews[1].setVisibility(View.VISIBLE);
            }
            findViewById(R.id.camera_view_2).setVisibility(View.GONE);
            if (cameraService != null) {
                UVCCamera[] cams = cameraService.getCameras();
                SuperCamera superCamera = cameraService.superCamera;
                final boolean hasLeft = cams[0] != null || superCamera != null;
                final boolean hasRight = cams[1] != null;

                if (hasLeft) {
                    findViewById(R.id.camera_container_view_0).setVisibility(View.VISIBLE);
                    cameraViews[0].setVisibility(View.VISIBLE);
                    cameraViews[0].resetZoom();
                } else {
                    findViewById(R.id.camera_container_view_0).setVisibility(View.GONE);
                }

                if (hasRight) {
                    findViewById(R.id.camera_container_view_1).setVisibility(View.VISIBLE);
                    cameraViews[1].setVisibility(View.VISIBLE);
                    cameraViews[1].resetZoom();
                } else {
                    findViewById(R.id.camera_container_view_1).setVisibility(View.GONE);
                }
            }
        }
        updateZoomLevels();
    }

    /**
     * This activity's binding (meters, playback) is released before the views swap and made again
     * afterwards; the cameras' frames go on. The binding is keyed by this activity's hashCode, the
     * same key that onStop releases.
     */
    public final void refreshPreviewSurfaces() {
        if (cameraService == null) return;
        cameraService.releaseCamerasFor(hashCode(), false);
        swapCameraViews();
        cameraService.sendAllStatus(hashCode());
        // Meter views are reattached only while visible, after the new binding is made.
        if (primaryVuMeter.getVisibility() == View.VISIBLE) {
            cameraService.setMeterViews(primaryVuMeter, secondaryVuMeter);
        }
    }

    /**
     * Sizes and places an overlay view inside the preview area. The frame is fitted into the area,
     * the overlay takes sizePercent of half the frame side whose orientation matches the overlay,
     * keeps the overlay's aspect, and gets padding from a quarter of that side. Nothing happens
     * without a service or with a zero frame or overlay size.
     */
    public final void layoutPreviewView(TextureView targetView, LevelMeter settings, Size testSize, boolean mirror, boolean scaleOnly, int frameW, int frameH) {
        int sizePercent = settings.pipWidthPercent;
        int paddingPercent = settings.pipPaddingPercent;
        if (cameraService != null && frameW > 0 && frameH > 0 && testSize.getWidth() != 0 && testSize.getHeight() != 0) {
            int cameraCount = cameraService.getCameraCount();
            boolean forceNormal = cameraService.displayMode == 3;
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Outside display mode 3, two cameras sit side by side, so the frame doubles along the
            // split axis.
            if (cameraCount > 1 && !forceNormal) {
                if (isLandscape) frameW *= 2; else frameH *= 2;
            }
            Size previewSize;
            if (isDualCameraLayout()) {
                final ViewGroup targetPreview = findViewById(R.id.camera_container_view_0);
                previewSize = new Size(targetPreview.getWidth(), targetPreview.getHeight());
            } else {
                final ViewGroup container0 = findViewById(R.id.camera_container_view_0);
                final ViewGroup container1 = findViewById(R.id.camera_container_view_1);

                // With both split containers visible, the area is container 0 doubled along the
                // split axis.
                if (container0.getVisibility() == View.VISIBLE && container1.getVisibility() == View.VISIBLE) {
                    if (isLandscape) previewSize = new Size(container0.getWidth() * 2, container0.getHeight());
                    else previewSize = new Size(container0.getWidth(), container0.getHeight() * 2);
                } else if (container1.getVisibility() == View.VISIBLE) {
                    previewSize = new Size(container1.getWidth(), container1.getHeight());
                } else {
                    previewSize = new Size(container0.getWidth(), container0.getHeight());
                }
            }

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) targetView.getLayoutParams();
            int targetW = previewSize.getWidth();
            int targetH = previewSize.getHeight();
            // Example: frame 1920×1080 in a 1080×1920 area gives scales 0.5625 and 1.778; the
            // smaller wins, so the fitted frame is 1080×608.
            float scaleW = targetW / (float) frameW;
            float scaleH = targetH / (float) frameH;
            float fitScale = Math.min(scaleW, scaleH);
            int finalFrameW = Math.round(frameW * fitScale);
            int finalFrameH = Math.round(frameH * fitScale);
            int testW = testSize.getWidth();
            int testH = testSize.getHeight();
            // Quarter-turn rotations swap the overlay's width and height before sizing.
            if (settings.rotation == 1 || settings.rotation == 3) { testW = testSize.getHeight(); testH = testSize.getWidth(); }
            // With a landscape fitted frame and a landscape overlay, the frame width is the
            // reference; when orientations differ, the frame height is used.
            boolean sameOrientFrame = (finalFrameW >= finalFrameH && testW >= testH) || (finalFrameW < finalFrameH && testW < testH);
            int dispParentW = sameOrientFrame ? finalFrameW : finalFrameH;
            // Continuing the example with a 640×480 overlay, size 66 and padding 16: width 540 ×
            // 66 / 100 = 356, height 480 × 356 / 640 = 267, padding 270 × 16 / 100 = 43.
            int finalW = dispParentW / 2 * sizePercent / 100;
            int finalH = testH * finalW / testW;
            int padding = dispParentW / 4 * paddingPercent / 100;
            int pipPos = settings.position;
            int diffW = targetW - finalFrameW;
            int diffH = targetH - finalFrameH;
            int pipMarginW;
            int pipMarginH;
            // The axis with the smaller gap is taken as filled and the other as letterboxed. In
            // the example the gap is 0 wide and 1312 tall, so margins are 43 across and 1312 / 2 +
            // 43 = 699 down.
            if (Math.abs(diffW) < Math.abs(diffH)) {
                pipMarginW = padding;
                pipMarginH = diffH / 2 + padding;
            } else {
                pipMarginW = diffW / 2 + padding;
                pipMarginH = padding;
            }
            // Margins are cleared so only the margins of the chosen position apply; positions map
            // to gravity as in updateCameraLayout.
            params.setMargins(0, 0, 0, 0);
            switch (pipPos) {
                case 0: params.gravity = Gravity.TOP | Gravity.START; params.leftMargin = pipMarginW; params.topMargin = pipMarginH; break;
                case 1: params.gravity = Gravity.TOP | Gravity.END; params.rightMargin = pipMarginW; params.topMargin = pipMarginH; break;
                case 2: params.gravity = Gravity.BOTTOM | Gravity.START; params.leftMargin = pipMarginW; params.bottomMargin = pipMarginH; break;
                case 3: params.gravity = Gravity.BOTTOM | Gravity.END; params.rightMargin = pipMarginW; params.bottomMargin = pipMarginH; break;
                case 4: params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; params.topMargin = pipMarginH; break;
                case 5: params.gravity = Gravity.CENTER_VERTICAL | Gravity.START; params.leftMargin = pipMarginW; break;
                case 6: params.gravity = Gravity.CENTER_VERTICAL | Gravity.END; params.rightMargin = pipMarginW; break;
                case 7: params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; params.bottomMargin = pipMarginH; break;
                case 8: params.gravity = Gravity.CENTER; break;
            }
            params.width = finalW;
            params.height = finalH;
            targetView.setLayoutParams(params);
            // Opacity in percent becomes view alpha, so 80 gives 0.8.
            targetView.setAlpha(settings.uiOpacityPercent / 100f);
            // In scale-only mode any earlier transform is cleared and no rotation is applied.
            if (scaleOnly) { targetView.setTransform(null); return; }
            int imgW = testSize.getWidth();
            int imgH = testSize.getHeight();
            int rot = settings.rotation;
            if (imgW != 0 && imgH != 0) {
                Matrix transform = new Matrix();
                float previewW = finalW;
                float previewH = finalH;
                RectF rectPreview = new RectF(0.0F, 0.0F, previewW, previewH);
                float centerX = rectPreview.centerX();
                float centerY = rectPreview.centerY();
                // Content width and height are the image's swapped, and that rect is centred on
                // the view before FILL maps the view onto it.
                float contentW = imgH;
                float contentH = imgW;
                // The content rect starts with width and height swapped before rotation
                RectF rectContent = new RectF(0.0F, 0.0F, contentW, contentH);
                rectContent.offset(centerX - rectContent.centerX(), centerY - rectContent.centerY());
                transform.setRectToRect(rectPreview, rectContent, Matrix.ScaleToFit.FILL);
                float scaleLimit;
                // The larger of the two ratios is used so the content covers the whole view; which
                // sides are compared depends on whether the rotation is a quarter turn.
                if (rot != 1 && rot != 3) {
                    scaleLimit = Math.max(previewH / contentW, previewW / contentH);
                } else {
                    scaleLimit = Math.max(previewH / contentH, previewW / contentW);
                }
                // Mirroring negates the vertical scale, which happens before the rotation.
                transform.postScale(scaleLimit, mirror ? -scaleLimit : scaleLimit, centerX, centerY);
                // Rotation is one quarter turn less than the setting: 0 gives −90°, 1 gives 0°, 2
                // gives 90° and 3 gives 180°.
                transform.postRotate((rot - 1) * 90, centerX, centerY);
                targetView.setTransform(transform);
            }
        }
    }

    /**
     * Runs only while a camera overlay key is set. It uses the primary level meter's settings and
     * the service's camera size, with preview width and height swapped as in layoutScreenView, and
     * leaves scaleOnly off so the rotation transform is applied.
     */
    public final void updateInternalCameraLayout() {
        if (cameraService != null && !TextUtils.isEmpty(cameraService.cameraOverlayKey)) {
            int w = cameraService.getPreviewHeight();
            int h = cameraService.getPreviewWidth();
            layoutPreviewView(internalCameraView, cameraService.audioLevelMeter, new Size(cameraService.cameraWidth, cameraService.camera2Height), cameraService.micEnabled, false, w, h);
        }
    }
}
