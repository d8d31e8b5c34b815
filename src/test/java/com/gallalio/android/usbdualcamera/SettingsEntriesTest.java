/*
 * Opens the settings screen through SettingsHost's static helpers and taps, as a user would, the
 * entries that start something. These include the storage-folder picker, the camera-settings
 * reset, the about, store and push-list pages, the microphone permission, certificate generation,
 * and the FTP URL dialog with its scan button. They also include the date-format check, the
 * watermark picture, and the switches that re-enable the USB receiver. Pickers and scanners are
 * answered with receiveResult, and idle() lets posted work finish before preferences are read.
 * Answers of OK with no data are checked to leave the stored value as it was.
 */
package com.gallalio.android.usbdualcamera;

import static com.gallalio.android.usbdualcamera.SettingsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.host.ExternalStorageProvider;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The settings entries that start something, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEntriesTest {

    @After
    public void close() {
        SettingsHost.close();
    }

    @Test
    public void storageFolderIsStoredAndShown() {
        // The documents provider and a real DCIM folder let the tree URI primary:DCIM below
        // resolve to an existing folder.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs());
        SettingsActivity activity = open();
        PreferenceFragmentCompat main = page(activity);
        IntentForResult picker = tapForResult(activity, main, "sdcard_path");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Lets the result's posted work finish before the stored URI and the summary are read.
        idle();
        assertEquals(tree.toString(), prefs().getString("sdcard_path_uri", ""));
        assertNotEquals("Tap to choose a folder", main.findPreference("sdcard_path").getSummary().toString());
        // The folder's free space is read, so no warning shows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A picker that answers OK without a folder changes nothing.
        picker = tapForResult(activity, main, "sdcard_path");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals(tree.toString(), prefs().getString("sdcard_path_uri", ""));
        // A folder that can't be opened gets the free-space warning.
        picker = tapForResult(activity, main, "sdcard_path");
        // The tree names a folder that doesn't exist, so its free space can't be read and the
        // warning dialog shows after idle.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGone")));
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void resetAboutMoreAndPushDestinations() {
        SettingsActivity activity = open();
        PreferenceFragmentCompat main = page(activity);
        // The camera settings are stored as JSON under a key built from the package and service
        // names; the reset leaves "" under the key rather than removing it, since the default null
        // is not what reads back.
        String settingsKey = "com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_settings";
        prefs().edit().putString(settingsKey, "{\"brightness\":33}").commit();
        main.findPreference("reset_camera_resolution").performClick();
        assertEquals("", prefs().getString(settingsKey, null));

        main.findPreference("app_about").performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main.findPreference("get_more_experience").performClick();
        // Only the store link's scheme and path are checked, not the app id that follows.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        main.findPreference("rtmp_addr_mgr").performClick();
        assertEquals(LivePushListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void microphoneSwitchAsksForItsPermission() {
        SettingsActivity activity = open();
        MainFragment main = (MainFragment) page(activity);
        SwitchPreferenceCompat mic = main.findPreference("enable_mic");
        mic.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial turns the switch off and shows a toast naming why; a grant afterwards stores
        // the preference as true.
        main.onRequestPermissionsResult(202, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(mic.isChecked());
        assertEquals(activity.getString(R.string.mic_disable_by_permission), ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(202, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs().getBoolean("enable_mic", false));
    }

    @Test
    public void selfSignedCertificateIsMadeAndStored() {
        SettingsActivity activity = open();
        PreferenceFragmentCompat main = page(activity);
        main.findPreference("gen_selfsigned_cert").performClick();
        // Confirms the dialog, and idle lets generation finish; the certificate file must then be
        // non-empty and a password stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MainFragment.getCertificateFile(activity).length() > 0);
        assertFalse(prefs().getString("pfx_password", "").isEmpty());
    }

    @Test
    public void ftpUrlIsStoredByOkAndByTheScan() {
        SettingsActivity activity = open();
        PreferenceFragmentCompat ftp = openPage(activity, "ftp_screen");
        ftp.findPreference("ftp_url").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The URL field is the first child of the dialog's view.
        EditText url = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        url.setText("ftp://127.0.0.1/up");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ftp://127.0.0.1/up", prefs().getString("ftp_url", ""));

        ftp.findPreference("ftp_url").performClick();
        // The neutral button starts the scanner for a result, and its SCAN_RESULT extra replaces
        // the stored URL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ftp://localhost/scan"));
        idle();
        assertEquals("ftp://localhost/scan", prefs().getString("ftp_url", ""));
        // A scanner that answers OK without data changes nothing.
        ftp.findPreference("ftp_url").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, null);
        assertEquals("ftp://localhost/scan", prefs().getString("ftp_url", ""));
    }

    @Test
    public void dateFormatCheckAndWatermarkPicture() throws Exception {
        SettingsActivity activity = open();
        PreferenceFragmentCompat overlay = openPage(activity, "video_overlay_screen");
        // "yyyy-qq" is refused, so nothing is stored and the default "" reads back, while "HH:mm"
        // is kept.
        enter(overlay, "custom_dt_format", "yyyy-qq");
        assertEquals("", prefs().getString("custom_dt_format", ""));
        enter(overlay, "custom_dt_format", "HH:mm");
        assertEquals("HH:mm", prefs().getString("custom_dt_format", ""));
        // The custom text is typed in plain text, not as a password.
        assertNotEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, inputType(overlay, "text_custom") & InputType.TYPE_MASK_VARIATION);

        // An 8x8 PNG in the cache directory serves as the picked picture.
        File picture = new File(activity.getCacheDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IntentForResult pick = tapForResult(activity, overlay, "watermark_picker");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // The picked picture is stored as the logo file, which must match the source's length.
        assertEquals(picture.length(), PicturePickerPreference.getLogoFile(activity).length());
        // A second tap removes the picture.
        overlay.findPreference("watermark_picker").performClick();
        assertFalse(PicturePickerPreference.getLogoFile(activity).exists());
        // The overlay switch turns on, and its stored value reads true.
        overlay.findPreference("watermark_overlay").performClick();
        assertTrue(prefs().getBoolean("watermark_overlay", false));
    }

    @Test
    public void afterConnectSwitchesReenableTheUsbReceiver() {
        SettingsActivity activity = open();
        PreferenceFragmentCompat general = openPage(activity, "general_screen");
        PackageManager packages = activity.getPackageManager();
        ComponentName receiver = new ComponentName(activity, UsbIntentReceiver.class);
        // The receiver is disabled before each tap, so only that tap can have turned it back on.
        for (String key : new String[] {"auto_record_after_connected", "auto_rtmp_after_connected", "auto_rtsp_after_connected", "start_service_on_boot"}) {
            packages.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            general.findPreference(key).performClick();
            assertTrue(key, prefs().getBoolean(key, false));
            assertEquals(key, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));
        }
        // 70000 is refused, and the stored value stays something else; 5 is accepted.
        enter(general, "startup_delay", "70000");
        assertNotEquals("70000", prefs().getString("startup_delay", ""));
        enter(general, "startup_delay", "5");
        assertEquals("5", prefs().getString("startup_delay", ""));
    }
}
