/*
 * Builds the main settings screen from preferences_main. It fills each entry's starting summary
 * from its stored value and attaches change, click and edit-text binding listeners. Results come
 * back through two callbacks. onRequestPermissionsResult matches the microphone and location
 * switches to what the user granted. onActivityResult first offers a result to documentPicker,
 * then handles a storage folder picked under request 100 by keeping access to it, saving its URI
 * and measuring its free space. The static helpers build default hostnames and page titles, place
 * and regenerate the certificate, check persisted folder grants and blank stored camera state,
 * committing each Editor change synchronously.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.gallalio.android.RTSPStreaming.RTSPStreaming;
import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.VideoOutputToggleListener;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.io.File;
import java.io.FileDescriptor;
import java.net.IDN;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AboutLauncher;
import unnamed.AppTitleChangeListener;
import unnamed.AppUtils;
import unnamed.CompositeBridge;
import unnamed.ContextPreferenceListener;
import unnamed.DocumentPaths;
import unnamed.EditTextBinder;
import unnamed.ExifLocationChangeListener;
import unnamed.FragmentHolder;
import unnamed.HostnameChangeListener;
import unnamed.HttpsToggleListener;
import unnamed.MultiHolder;
import unnamed.NativeLibraryEntry;
import unnamed.PageTitleChangeListener;
import unnamed.ResetResolutionClickListener;
import unnamed.ResultLauncher;
import unnamed.SdcardPathClickListener;
import unnamed.TaggedHolder;
import unnamed.ViewHolderAdapter;

public class MainFragment extends CommonFragment
{
    /**
     * The certificate picker (select_pfx_certificate). Its answer comes back through
     * onActivityResult as request 101.
     */
    public final ResultLauncher documentPicker;

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Context context = getContext();
        if (context == null)
            return;

        // Only two request codes are handled: 201 belongs to the location switch and 202 to the
        // microphone switch; results for any other code fall through untouched.
        if (requestCode == 201) {
            SwitchPreferenceCompat locSwitch = findPreference("exif_location");
            // The loop stops at the shorter of the two arrays, so a mismatched result never reads
            // past either one. Entries for other permissions are skipped, so only
            // ACCESS_FINE_LOCATION can move this switch.
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                if (!Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]))
                    continue;

                // The switch mirrors the grant, so a denial turns the stored option off as well as
                // showing the toast.
                locSwitch.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(context, R.string.exif_disable_by_permission, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 202) {
            SwitchPreferenceCompat enableMicSwitch = findPreference("enable_mic");
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                if (!Manifest.permission.RECORD_AUDIO.equals(permissions[i]))
                    continue;

                enableMicSwitch.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(context, R.string.mic_disable_by_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // This must run first: every findPreference below looks up entries that this inflation
        // creates.
        setPreferencesFromResource(R.xml.preferences_main, rootKey);

        final Context context = getContext();
        if (context == null)
            return;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        {
            Preference pref = findPreference("app_about");
            String title = getString(R.string.about) + " (" + AboutActivity.getVersionName(context) + ")";
            pref.setTitle(title);
            pref.setOnPreferenceClickListener(new AboutLauncher(context));
        }

        {
            ListPreference pref = findPreference("preferred_uvc_format");
            pref.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
            // A change listener reacts only to later edits, so the summary for the value already
            // stored is filled in here; the other list entries follow the same pattern.
            pref.setSummary(pref.getEntry());
        }

        {
            ListPreference pref = findPreference("video_aspect_ratio");
            pref.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
            pref.setSummary(pref.getEntry());
        }

        {
            ListPreference pip_position = findPreference("pip_position");
            pip_position.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
            pip_position.setSummary(pip_position.getEntry());

            ListPreference pip_quality = findPreference("pip_quality");
            pip_quality.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
            pip_quality.setSummary(pip_quality.getEntry());

            SeekBarPreference pip_size = findPreference("pip_size");
            SeekBarPreference pip_padding = findPreference("pip_padding");

            ListPreference video_output = findPreference("video_output");
            video_output.setOnPreferenceChangeListener(new VideoOutputToggleListener(pip_position, pip_quality, pip_size, pip_padding));
            video_output.setSummary(video_output.getEntry());

            // Picture-in-picture settings are enabled only when video_output is "2". With no
            // stored value the default "0" disables all four.
            final boolean pipEnabled = "2".equals(sharedPreferences.getString("video_output", "0"));
            pip_position.setEnabled(pipEnabled);
            pip_quality.setEnabled(pipEnabled);
            pip_size.setEnabled(pipEnabled);
            pip_padding.setEnabled(pipEnabled);
        }

        {
            ListPreference pref = findPreference("uvc_deinterlace");
            pref.setOnPreferenceChangeListener(encoderProfileSummaryProvider);
            pref.setSummary(pref.getEntry());
        }

        {
            final EditTextPreference pref = findPreference("custom_app_title");
            final String value = pref.getText();
            // An empty custom title shows the app name as the summary instead of a blank line.
            pref.setSummary(TextUtils.isEmpty(value) ? getString(R.string.app_name) : value);
            pref.setOnBindEditTextListener(ftpUserSummaryProvider);
            pref.setOnPreferenceChangeListener(new AppTitleChangeListener(9, this));
        }

        {
            final EditTextPreference pref = findPreference("bitrate");
            // The summary is read straight from SharedPreferences, and "10" is shown when no
            // bitrate has been stored.
            pref.setSummary(sharedPreferences.getString("bitrate", "10"));
            pref.setOnPreferenceChangeListener(numberValidator);
            pref.setOnBindEditTextListener(bitrateValidator);
        }

        {
            ListPreference pref = findPreference("mp4_format");
            pref.setOnPreferenceChangeListener(fragmentStarter);
            pref.setSummary(pref.getEntry());
        }

        {
            ListPreference rtsp_format = findPreference("rtsp_format");
            rtsp_format.setOnPreferenceChangeListener(fragmentStarter);
            rtsp_format.setSummary(rtsp_format.getEntry());

            ListPreference srt_format = findPreference("srt_format");
            srt_format.setOnPreferenceChangeListener(fragmentStarter);
            srt_format.setSummary(srt_format.getEntry());

            ListPreference flv_format = findPreference("flv_format");
            flv_format.setOnPreferenceChangeListener(fragmentStarter);
            flv_format.setSummary(flv_format.getEntry());

            ListPreference rtmp_format = findPreference("rtmp_format");
            rtmp_format.setOnPreferenceChangeListener(fragmentStarter);
            rtmp_format.setSummary(rtmp_format.getEntry());

            EditTextPreference Port = findPreference("Port");
            Port.setSummary(sharedPreferences.getString("Port", "8081"));
            Port.setOnPreferenceChangeListener(portValidator);
            Port.setOnBindEditTextListener(delaySummaryProvider);

            EditTextPreference RtspPort = findPreference("RtspPort");
            RtspPort.setSummary(sharedPreferences.getString("RtspPort", "8554"));
            RtspPort.setOnPreferenceChangeListener(portValidator);
            RtspPort.setOnBindEditTextListener(delaySummaryProvider);

            EditTextPreference User = findPreference("User");
            User.setSummary(sharedPreferences.getString("User", "admin"));
            User.setOnPreferenceChangeListener(textSummaryProvider);
            User.setOnBindEditTextListener(ftpUserSummaryProvider);

            EditTextPreference Password = findPreference("Password");
            Password.setOnBindEditTextListener(passwordSummaryProvider);

            EditTextPreference hostname = findPreference("hostname");
            String h = hostname.getText();
            // Example: a stored "My Cam" shows "My Cam => my-cam.local". With nothing stored, the
            // summary shows the hostname derived from the device name or ANDROID_ID.
            hostname.setSummary(TextUtils.isEmpty(h) ? getDeviceHostname(context) : (h + " => " + toLocalHostname(h)));
            hostname.setOnBindEditTextListener(new EditTextBinder(19));
            hostname.setOnPreferenceChangeListener(new HostnameChangeListener(context));

            EditTextPreference PageTitle = findPreference("PageTitle");
            String pt = PageTitle.getText();
            PageTitle.setSummary(TextUtils.isEmpty(pt) ? getDefaultPageTitle(context) : pt);
            PageTitle.setOnPreferenceChangeListener(new PageTitleChangeListener(context, 0));
            PageTitle.setOnBindEditTextListener(new ContextPreferenceListener(context, 1));
        }

        {
            final SwitchPreferenceCompat save_to_sdcard_pref = findPreference("save_to_sdcard");
            final Preference sdcard_path_pref = findPreference("sdcard_path");
            sdcard_path_pref.setOnPreferenceClickListener(new SdcardPathClickListener(this, save_to_sdcard_pref, context));
            // The folder summary is shown only when the saved tree URI still has a persisted read
            // and write grant whose root document exists; otherwise the summary is left unchanged.
            final String uri = sharedPreferences.getString("sdcard_path_uri", "");
            if (hasPersistedTreeAccess(context, uri))
                sdcard_path_pref.setSummary(DocumentPaths.getDisplayPath(context, Uri.parse(uri)));
        }

        {
            findPreference("reset_camera_resolution").setOnPreferenceClickListener(new ResetResolutionClickListener(context, false));
            findPreference("rtmp_addr_mgr").setOnPreferenceClickListener(new NativeLibraryEntry(this, context, 16, false));
            findPreference("get_more_experience").setOnPreferenceClickListener(new MultiHolder(10, this));
        }

        {
            final SwitchPreferenceCompat enableMicPref = findPreference("enable_mic");
            // A switch saved as on is turned off here if the permission is no longer granted, and
            // a toast tells the user why; the location switch below gets the same check.
            if (enableMicPref.isChecked() && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                enableMicPref.setChecked(false);
                Toast.makeText(context, R.string.mic_disable_by_permission, Toast.LENGTH_LONG).show();
            }
            enableMicPref.setOnPreferenceChangeListener(new ViewHolderAdapter(8, this));
        }

        {
            SwitchPreferenceCompat mixWibleOutputPref = findPreference("mix_with_output");
            mixWibleOutputPref.setOnPreferenceChangeListener(new ContextPreferenceListener(context, 0));
        }

        {
            final SwitchPreferenceCompat exifLocationPref = findPreference("exif_location");
            if (exifLocationPref.isChecked() && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                exifLocationPref.setChecked(false);
                Toast.makeText(context, R.string.exif_disable_by_permission, Toast.LENGTH_LONG).show();
            }
            exifLocationPref.setOnPreferenceChangeListener(new ExifLocationChangeListener(8, this));
        }

        {
            final Preference pfx_select_pref = findPreference("select_pfx_certificate");
            pfx_select_pref.setOnPreferenceClickListener(new CompositeBridge(11, this));
            // Shows the stored certificate name, or an empty summary when none was chosen or
            // generation failed.
            pfx_select_pref.setSummary(sharedPreferences.getString("select_pfx_certificate", ""));
            EditTextPreference pfx_pass_pref = findPreference("pfx_password");
            pfx_pass_pref.setOnBindEditTextListener(new EditTextBinder(18));
        }

        {
            final SwitchPreferenceCompat enable_https_pref = findPreference("enable_https");
            enable_https_pref.setOnPreferenceChangeListener(new HttpsToggleListener(this, context, sharedPreferences));
        }

        {
            final Preference gen_selfsigned_cert_pref = findPreference("gen_selfsigned_cert");
            gen_selfsigned_cert_pref.setOnPreferenceClickListener(new FragmentHolder(4, this, context, gen_selfsigned_cert_pref));
        }

        // An intent extra naming a preference key opens this screen already scrolled to that
        // entry.
        final Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = activity.getIntent();
            if (intent != null) {
                final String key = intent.getStringExtra("_extra_scroll_to_key");
                if (!TextUtils.isEmpty(key)) {
                    // Deferred by the library until the list is created
                    scrollToPreference(key);
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        Context context = getContext();
        if (context == null)
            return;

        // Cancelled or failed results are dropped before any request code is looked at.
        if (resultCode != Activity.RESULT_OK)
            return;
        // documentPicker gets the first look and consumes its own request, so the folder branch
        // below only sees other codes.
        if (documentPicker.handleResult(requestCode, resultData))
            return;

        // Request 100 carries the storage folder the user picked, as a document tree URI.
        if (requestCode == 100 && resultData != null) {
            final Uri treeUri;
            if ((treeUri = resultData.getData()) != null) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The persistable grant is taken only when no matching read-and-write grant to
                    // an existing root is already held.
                    if (!hasPersistedTreeAccess(context, treeUri.toString()))
                        resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("sdcard_path_uri", treeUri.toString());
                    // commit writes synchronously, so the new folder URI is saved before the
                    // summary update and the free-space probe run.
                    edit.commit();

                    String uri = DocumentPaths.getDisplayPath(context, treeUri);
                    Preference pref = findPreference("sdcard_path");
                    pref.setSummary(uri);

                    // -1 means the free space is unknown. It stays -1 if the root cannot be
                    // opened, the descriptor is null or fstatvfs throws, and that brings up the
                    // warning dialog below.
                    long freeSpace = -1;
                    try {
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                        ParcelFileDescriptor pfd = null;

                        pfd = context.getContentResolver().openFileDescriptor(documentUri, "r");
                        if (pfd != null) {
                            final FileDescriptor fd = pfd.getFileDescriptor();
                            final StructStatVfs stat;
                            try {
                                stat = Os.fstatvfs(fd);
                            } finally {
                                // The descriptor is closed in finally even when fstatvfs throws;
                                // the statistics already copied into stat stay valid after the
                                // close.
                                pfd.close();
                            }
                            pfd = null;
                            // Free bytes are the block size times the blocks available to
                            // unprivileged callers. Example: 4096-byte blocks with 1,000,000
                            // available give 4,096,000,000 bytes.
                            freeSpace = stat.f_bsize * stat.f_bavail;
                        }
                    } catch (Exception ignored) {

                    }

                    // Only a failed measurement raises the dialog; a measured value, however
                    // small, is not compared with any limit here.
                    if (freeSpace == -1)
                    {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.save_to_sdcard)
                                .setMessage(R.string.get_free_space_failed_prompt)
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(false)
                                .create().show();
                    }
                }
            }
        }
    }

    public static String getDeviceHostname(Context context)
    {
        // A device name set in the global settings takes priority and is normalized by
        // toLocalHostname.
        final String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (!TextUtils.isEmpty(deviceName)) {
            return toLocalHostname(deviceName);
        }

        // Fallback: the hex ANDROID_ID is packed into bytes, Base64-encoded and reduced to
        // lowercase alphanumerics. Example: "0a1b" gives bytes 0x0A 0x1B, which encode as "Chs",
        // so the result is "chs.local".
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // An odd-length ID gets a trailing "0" so the digits pair into whole bytes, which also
            // keeps the length check below from throwing.
            if ((androidId.length() & 1) != 0)
                androidId += "0";

            final char[] data = androidId.toCharArray();
            final SparseArray<String> n = AppUtils.deviceTypeNames;

            final int len = data.length;
            if ((len & 1) != 0)
                throw new Exception("Odd number of characters.");

            final byte[] bytes = new byte[len >> 1];
            // Each pass consumes two hex digits, high nibble then low, and writes one byte, so j
            // ends at half the character count.
            for (int i = 0, j = 0; i < len; j++) {
                int f = Character.digit(data[i], 16) << 4;
                i++;
                f |= Character.digit(data[i], 16);
                i++;
                bytes[j] = (byte) (f & 0xFF);
            }

            // Flag 1 is Base64.NO_PADDING. The regex then strips '+', '/' and any other
            // non-alphanumeric character, none of which may appear in a hostname label.
            androidId = Base64.encodeToString(bytes, 1);
            androidId = androidId.replaceAll("[^a-zA-Z0-9]", "");
            androidId = androidId.toLowerCase();
        } catch (Throwable ignored) {

        }
        // If any step throws, the value androidId held at that point gets the suffix, so the
        // result may be the raw or partly converted ID plus ".local".
        return androidId + ".local";
    }

    public static String getDefaultPageTitle(Context context) {
        final String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
        // The live_video format string receives the device name, or Build.MODEL when no device
        // name is set.
        return context.getString(R.string.live_video, TextUtils.isEmpty(deviceName) ? Build.MODEL : deviceName);
    }

    /** The RTSP server's PEM copies of the certificate go, so that it makes them from the new one. */
    public static void deletePemFiles(Context context) {
        // The PEM files sit beside cert.pfx, so their folder follows the same external-or-internal
        // choice as getCertificateFile.
        File folder = getCertificateFile(context).getParentFile();
        //noinspection ResultOfMethodCallIgnored
        new File(folder, "chain.pem").delete();
        //noinspection ResultOfMethodCallIgnored
        new File(folder, "key.pem").delete();
    }

    @NonNull
    public static File getCertificateFile(Context context) {
        File externalFilesDir;
        // getExternalFilesDir returns null when shared storage is unavailable; the certificate
        // then goes to internal app storage.
        externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null)
            externalFilesDir = context.getFilesDir();

        return new File(externalFilesDir, "cert.pfx");
    }

    public static void resetCameraPreferences(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        // The stored camera state is set to empty strings rather than removed, and it is committed
        // synchronously so a later read sees the reset at once.
        edit.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
        edit.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", "");
        edit.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", "");
        edit.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", "");
        edit.commit();
    }

    public static String toLocalHostname(String nameText) {
        try {
            // IDN.toASCII converts a non-ASCII name to Punycode. The first "xn--" prefix is then
            // dropped, whitespace runs become single hyphens and the result is lowercased.
            // Example: "My Cam" becomes "my-cam".
            nameText = IDN.toASCII(nameText).replaceFirst("xn--", "").trim().replaceAll("\\s+", "-").toLowerCase();
            // The ".local" suffix is added only when it is not already there, so "cam.local" is
            // returned as it is.
            return (nameText.endsWith(".local")) ? nameText : nameText + ".local";
        } catch (Exception err) {
            // Any exception, such as IDN rejecting the name, yields an empty string instead of a
            // hostname.
            return "";
        }
    }

    @SuppressLint("WrongConstant")
    public static boolean hasPersistedTreeAccess(Context context, String uriStr) {
        for (final UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            final Uri uri = permission.getUri();
            // URIs are matched by exact string, so the same folder written differently does not
            // match.
            if (!uri.toString().equals(uriStr))
                continue;

            // A grant counts only if it has both read and write; a read-only grant is skipped and
            // the search goes on.
            if (!permission.isReadPermission() || !permission.isWritePermission())
                continue;

            final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                    uri, DocumentsContract.getTreeDocumentId(uri)
            );
            // The first full grant decides the result, which is whether the tree's root document
            // still exists. A deleted or unmounted folder reports false even while the grant
            // remains.
            return DocumentFile.fromSingleUri(context, documentUri).exists();
        }
        return false;
    }

    public static void generateSelfSignedCert(@NonNull final MainFragment f)
    {
        final Context context = f.getContext();
        if (context == null)
            return;

        // The old certificate and its PEM copies are removed before generation, so a failed run
        // leaves neither behind.
        final File f_app_cert = getCertificateFile(context);
        if (f_app_cert.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f_app_cert.delete();
        }
        deletePemFiles(context);

        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(12);
        final String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Twelve characters drawn with SecureRandom from the 62-character alphanumeric alphabet
        // form the new certificate password.
        for (int i = 0; i < 12; i++) {
            int rndCharAt = random.nextInt(abc.length());
            char rndChar = abc.charAt(rndCharAt);

            sb.append(rndChar);
        }
        final String randomPassword = sb.toString();

        // The native call receives the certificate path and the new password and returns whether
        // it succeeded.
        final boolean succeeded = RTSPStreaming.nativeCreateSelfSignedP12(f_app_cert.getPath(), randomPassword);
        if (succeeded) {
            // On success, the summary and stored name become "selfsigned-" plus the local time as
            // yyyyMMddHHmmss plus ".p12". The password is set on the preference and also written
            // to SharedPreferences.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            String text = LocalDateTime.now().format(formatter);
            String newValue = "selfsigned-" + text + ".p12";
            f.<Preference>findPreference("select_pfx_certificate").setSummary(newValue);

            f.<EditTextPreference>findPreference("pfx_password").setText(randomPassword);

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("select_pfx_certificate", newValue);
            editor.putString("pfx_password", randomPassword);
            editor.commit();
        } else {
            // On failure only the certificate name is cleared; the stored password is left as it
            // was.
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("select_pfx_certificate", "");
            editor.commit();
        }
    }

    /**
     * documentPicker is created here in the constructor, so the final field exists before any
     * result reaches onActivityResult.
     */
    public MainFragment() {
        super();

        // The certificate picker goes the plain startActivityForResult way, request 101.
        this.documentPicker = new ResultLauncher(this, 101);
    }
}
