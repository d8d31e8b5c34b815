/*
 * Walks the main screen's permission prompts for the camera, notifications, storage and location.
 * Each test finds the shown dialog by its message text, clicks a button, reads the permission
 * request Robolectric recorded and feeds a result back through onRequestPermissionsResult. The
 * request codes checked are 201 for the camera, 302 for notifications, 300 for storage and 301 for
 * location. Service restarts are seen in the shadow application's queues of started and stopped
 * services.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The permission flows of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest extends TestHost {

    /**
     * One-element result arrays, matching requests that ask for a single permission.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    /** Without the camera permission: OK asks, a denial asks again, the grant restarts the service; cancel leaves, permission settings opens the app's details and leaves. */
    @Test
    public void cameraPermissionIsAskedUntilGrantedThenTheServiceRestarts() {
        // The service runs, but the camera permission has not been granted.
        TestHost.startService();
        MainActivity activity = behindTheCheck(start());
        AlertDialog dialog = dialogSaying(R.string.camera_permission_prompt);
        assertEquals(activity.getString(R.string.permission_settings), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // Clearing the shown dialogs ensures dialogSaying finds the prompt raised by the next
        // step, not the earlier one still listed.
        ShadowDialog.reset();
        activity.onRequestPermissionsResult(201, request.requestedPermissions, DENIED);
        click(dialogSaying(R.string.camera_permission_prompt), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // The negative button finished the activity; clearing the flag lets the next denial raise
        // and handle the prompt again.
        behindTheCheck(activity);
        ShadowDialog.reset();
        activity.onRequestPermissionsResult(201, request.requestedPermissions, DENIED);
        click(dialogSaying(R.string.camera_permission_prompt), DialogInterface.BUTTON_NEUTRAL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details screen is opened for this app through a package: URI, and the activity
        // finishes.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());

        ShadowApplication host = shadowOf(TestHost.app());
        host.grantPermissions(Manifest.permission.CAMERA);
        // Drains every queued service start, so the next read sees only the restart the grant
        // causes.
        while (host.getNextStartedService() != null) {
            // the start in onCreate
        }
        activity.onRequestPermissionsResult(201, request.requestedPermissions, GRANTED);
        // The grant stops the service and then starts it again, and the notification prompt
        // follows.
        assertEquals(USBCameraService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertEquals(USBCameraService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertNotNull(dialogSaying(R.string.notification_permission_prompt));
    }

    /** API 33: the prompt's OK asks under 302 and the grant restarts the service; "I don't need" keeps it away. */
    @Test
    public void notificationPromptAsksOrStaysAwayWhenNotNeeded() {
        // With the camera granted, startup goes straight to the notification prompt.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        TestHost.startService();
        MainActivity activity = start();
        click(dialogSaying(R.string.notification_permission_prompt), DialogInterface.BUTTON_POSITIVE);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(302, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(302, request.requestedPermissions, GRANTED);
        // Only the stop half of the restart is checked here.
        assertEquals(USBCameraService.class.getName(), shadowOf(TestHost.app()).getNextStoppedService().getComponent().getClassName());

        ShadowDialog.reset();
        start();
        click(dialogSaying(R.string.notification_permission_prompt), DialogInterface.BUTTON_NEUTRAL);
        ShadowDialog.reset();
        start();
        assertNull(dialogSaying(R.string.notification_permission_prompt));
    }

    /** Before Android 10 a recording without storage access asks for it; a denial offers asking again or the settings. */
    @Test
    public void storagePermissionIsAskedAndItsDenialOffersSettings() {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        USBCameraService service = TestHost.startService();
        MainActivity activity = behindTheCheck(start());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to P only for the storage check; the finally block restores it even if
        // the call throws, so the rest of the test runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // false means storage access is not yet granted, which starts the request.
            assertEquals(false, service.checkStoragePermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Runs the request the check posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(300, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        ShadowDialog.reset();
        activity.onRequestPermissionsResult(300, request.requestedPermissions, DENIED);
        AlertDialog dialog = dialogSaying(R.string.write_storage_permission_prompt);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Asking again records a new request object that carries the same code, 300.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(300, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(activity.getString(R.string.settings), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        // Unlike the camera prompt, this neutral button opens the app's SettingsActivity rather
        // than the system's app details.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server started on Wi-Fi: the prompt's OK asks for location, and its grant shows the network's name. */
    @Test
    public void locationPermissionShowsTheWifiName() {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        USBCameraService service = TestHost.startService();
        MainActivity activity = behindTheCheck(start());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is marked as Wi-Fi and the Wi-Fi manager reports a connection with a
        // known SSID.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifiManager).setConnectionInfo(info);

        // The status broadcast makes the screen raise the location prompt.
        service.sendStatusUpdate(3, -1);
        shadowOf(Looper.getMainLooper()).idle();
        click(dialogSaying(R.string.location_permission_ssid_prompt), DialogInterface.BUTTON_POSITIVE);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(301, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The shadow grants the permission before the result is delivered, so a permission check
        // inside the handler finds it granted.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(301, request.requestedPermissions, GRANTED);
        TextView ssid = activity.findViewById(R.id.textViewWiFiSSID);
        assertEquals(View.VISIBLE, ssid.getVisibility());
        // The SSID is shown with an "SSID: " prefix.
        assertEquals("SSID: Home", ssid.getText().toString());
    }

    private MainActivity start() {
        // setup runs the activity's create, start and resume steps. The wait for the service
        // binding is not asserted, so the method returns after two seconds even when no service is
        // bound.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.waitFor(() -> activity.cameraService != null, 2000);
        return activity;
    }

    /** As the activity runs when the signature check passes: not finishing, so its status receiver takes the service's broadcasts. */
    private static MainActivity behindTheCheck(MainActivity activity) {
        // resetIsFinishing clears the finishing flag, so a status receiver that ignores a
        // finishing activity still handles broadcasts.
        shadowOf(activity).resetIsFinishing();
        return activity;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogSaying(int message) {
        String text = TestHost.app().getString(message);
        // Shown dialogs are scanned in order; the first one still showing whose message text
        // equals the string is returned, and null means none matched. contentEquals compares
        // against any CharSequence, including styled text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && view != null && text.contentEquals(view.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
