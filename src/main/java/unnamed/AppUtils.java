package unnamed;

import android.media.ExifInterface;
import androidx.documentfile.provider.DocumentFile;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AppUtils {
    public static boolean isCellularNetwork(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        return false;
    }

    public static void setDialogShowing(DialogInterface dialog, boolean showing) {
        try {
            final Class<?> superclass = dialog.getClass().getSuperclass();
            if (superclass != null) {
                final Field field = superclass.getDeclaredField("mShowing");
                field.setAccessible(true);
                // Overwrite the private mShowing flag of the dialog's superclass
                field.set(dialog, showing);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public static int parseIntOrDefault(int defaultValue, String s) {
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (Exception ignore) {
            }
        }
        return defaultValue;
    }

    public static void uploadFile(Context context, DocumentFile file, boolean manualRecording) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean deleteAfterUpload = sp.getBoolean("delete_after_upload", false);
        try {
            final InputStream inputStream = context.getContentResolver().openInputStream(file.getUri());
            if (inputStream == null) return;
            startFtpUpload(context, file.getName(), inputStream, new UploadCompletionHandler(inputStream, deleteAfterUpload, file, context), manualRecording);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startFtpUpload(Context context,
                               String fileName,
                               InputStream inputStream,
                               UploadCompletionHandler listener,
                               boolean manualRecording) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean enabled = sp.getBoolean(manualRecording ? "upload_manual_recording_to_ftp_server" : "upload_to_ftp_server", false);
        final String url = sp.getString("ftp_url", "");
        String user = sp.getString("ftp_user", "");
        String pass = sp.getString("ftp_password", "");
        if (TextUtils.isEmpty(user)) user = "anonymous";

        new Thread(new FtpUploadTask(enabled, url, user, pass, manualRecording, fileName, inputStream, listener)).start();
    }

    public static void writeExifToUri(Context context, Uri uri, Location location, String model) {
        try (final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw")) {
            if (pfd == null) return;
            final ExifInterface attrs = new ExifInterface(pfd.getFileDescriptor());
            if (location != null) writeLocationExif(attrs, location);
            attrs.setAttribute("Model", model);
            attrs.setAttribute("Software", context.getString(R.string.app_name));
            attrs.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeExifToFile(String path, Location location, String model) {
        try {
            final ExifInterface attrs = new ExifInterface(path);
            if (location != null) writeLocationExif(attrs, location);
            attrs.setAttribute("Model", model);
            attrs.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeLocationExif(ExifInterface attrs, Location location) {
        final DateFormat dateFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        final DateFormat dateOnlyFormatter = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
        final DateFormat timeOnlyFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        dateOnlyFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeOnlyFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Date now = new Date();
        attrs.setAttribute("DateTime", dateFormatter.format(now));
        attrs.setAttribute("GPSDateStamp", dateOnlyFormatter.format(now));
        attrs.setAttribute("GPSTimeStamp", timeOnlyFormatter.format(now));

        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        // EXIF rationals are unsigned; the hemisphere goes into the reference tags
        final double absLat = Math.abs(lat);
        final double absLng = Math.abs(lng);
        final int latDeg = (int) Math.floor(absLat);
        final int latMinute = (int) Math.floor((absLat - latDeg) * 60.0);
        final int lngDeg = (int) Math.floor(absLng);
        final int lngMinute = (int) Math.floor((absLng - lngDeg) * 60.0);

        attrs.setAttribute("GPSLatitude", latDeg + "/1," + latMinute + "/1," + (absLat - (latMinute / 60.0 + latDeg)) * 3600000 + "/1000");
        attrs.setAttribute("GPSLongitude", lngDeg + "/1," + lngMinute + "/1," + (absLng - (lngMinute / 60.0 + lngDeg)) * 3600000 + "/1000");
        if (lat > 0)
            attrs.setAttribute("GPSLatitudeRef", "N");
        else
            attrs.setAttribute("GPSLatitudeRef", "S");
        if (lng > 0)
            attrs.setAttribute("GPSLongitudeRef", "E");
        else
            attrs.setAttribute("GPSLongitudeRef", "W");
    }

    public static String appendQueryParam(String uri, String name, String value) {
        if (uri.toLowerCase().contains(name.concat("="))) return uri;

        final StringBuilder newUri = new StringBuilder(uri);
        if (uri.contains("?")) {
            if (!uri.endsWith("?")) newUri.append("&");
        } else
            newUri.append("?");
        newUri.append(name).append("=").append(value);

        return newUri.toString();
    }

    public static boolean isSameAudioDevice(AudioDeviceInfo info, AudioDeviceInfo targetInfo) {
        if (targetInfo == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.equals(targetInfo);
        } else {
            return info.getId() == targetInfo.getId();
        }
    }

    public static void copyStream(InputStream from, OutputStream to) {
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = from.read(buffer)) != -1) {
                to.write(buffer, 0, bytesRead);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static void copyToClipboard(Context context, CharSequence data) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", data));
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
                Toast.makeText(context, "Copied 🙂", Toast.LENGTH_SHORT).show();
        }
    }

    public static AudioRecord findAudioRecord(int[] outBufferSize) {
        final int[] recordMasks = {AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};
        final int[] sampleRates = {48000, 24000, 12000, 16000, 8000, 32000, 44100, 22050};
        for (int sampleRate : sampleRates) {
            for (int maskIndex = 0; maskIndex < recordMasks.length; maskIndex++) {
                int channelMask = recordMasks[maskIndex];
                try {
                    outBufferSize[0] = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                    if (outBufferSize[0] != AudioRecord.ERROR_BAD_VALUE) {
                        outBufferSize[0] = Math.max(outBufferSize[0], 8192);
                        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, outBufferSize[0]);
                        if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
                        record.release();
                    }
                } catch (Exception ignore) {
                }
            }
        }
        Log.e("findAudioRecord", "Not found");
        return null;
    }

    public static AudioRecord createAudioRecordForProfiles(AudioProfile[] profiles, int maxAudioInputChannelCount) {
        for (AudioProfile profile : profiles) {
            int channelMask = (profile.channels == 2 || maxAudioInputChannelCount == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            for (int sampleRate : profile.sampleRates) {
                if (sampleRate <= 48000) {
                    Log.w("test", Integer.toString(sampleRate));
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                        if (bufferSize == AudioRecord.ERROR_BAD_VALUE) continue;
                        bufferSize = Math.max(bufferSize, 8192);
                        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                                sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
                        record.release();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        Log.w("AudioRecord", "test sampleRate");
        for (AudioProfile profile : profiles) {
            int[] masks;
            if (profile.channels == 2 || maxAudioInputChannelCount == 2)
                masks = new int[]{
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.CHANNEL_IN_MONO
                };
            else
                masks = new int[]{
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.CHANNEL_IN_STEREO
                };
            for (int channelMask : masks) {
                for (int sampleRate : profile.sampleRates) {
                    if (sampleRate <= 48000) {
                        try {
                            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) continue;
                            bufferSize = Math.max(bufferSize, 8192);
                            final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                                    sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                            if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
                            record.release();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }

        Log.w("AudioRecord", "test channelCount");
        for (AudioProfile profile : profiles) {
            int channelMask = (profile.channels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            for (int sampleRate : new int[]{48000, 24000, 12000, 16000, 8000, 32000, 44100, 22050}) {
                try {
                    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                    if (bufferSize == AudioRecord.ERROR_BAD_VALUE) continue;
                    bufferSize = Math.max(bufferSize, 8192);
                    final AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                            sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (r.getState() == AudioRecord.STATE_INITIALIZED)
                        return r;
                    else
                        r.release();
                } catch (Exception ignore) {
                }
            }
        }

        // Test mono system default
        try {
            final int sampleRate = 44100;
            final int channelMask = AudioFormat.CHANNEL_IN_MONO;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                bufferSize = Math.max(bufferSize, 8192);
                final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                        sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
                record.release();
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static SparseArray<String> deviceTypeNames;

    public static String describeAudioDevice(AudioDeviceInfo device) {
        if (device == null) return "UNKNOWN";
        final StringBuilder out = new StringBuilder();
        if (deviceTypeNames == null) {
            deviceTypeNames = new SparseArray<>();
            deviceTypeNames.append(AudioDeviceInfo.TYPE_AUX_LINE, "AUX LINE");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "BLUETOOTH A2DP");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "BLUETOOTH SCO");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "BUILTIN EARPIECE");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_BUILTIN_MIC, "BUILTIN MIC");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "BUILTIN SPEAKER");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_DOCK, "DOCK");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_FM, "FM");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_FM_TUNER, "FM TUNER");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_HDMI, "HDMI");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_HDMI_ARC, "HDMI ARC");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_IP, "IP");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_LINE_ANALOG, "LINE ANALOG");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_LINE_DIGITAL, "LINE DIGITAL");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_TELEPHONY, "TELEPHONY");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_TV_TUNER, "TV TUNER");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_UNKNOWN, "UNKNOWN");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_USB_ACCESSORY, "USB ACCESSORY");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_USB_DEVICE, "USB DEVICE");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "WIRED HEADPHONES");
            deviceTypeNames.append(AudioDeviceInfo.TYPE_WIRED_HEADSET, "WIRED HEADSET");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                deviceTypeNames.append(AudioDeviceInfo.TYPE_BUS, "BUS");
                deviceTypeNames.append(AudioDeviceInfo.TYPE_HEARING_AID, "HEARING AID");
                deviceTypeNames.append(AudioDeviceInfo.TYPE_USB_HEADSET, "USB HEADSET");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    deviceTypeNames.append(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE, "BUILTIN SPEAKER SAFE");
                }
            }
        }

        out.append(deviceTypeNames.get(device.getType())).append(": ");
        final String address = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? device.getAddress() : "";
        out.append(TextUtils.isEmpty(address) ? device.getProductName().toString() : device.getProductName() + "@" + address);

        return out.toString();
    }

    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception ignore) {
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    public static SparseArray getLocalIpAddresses(Context context) {
        SparseArray addrs = collectIpAddresses(true);
        if (((List) addrs.get(4)).isEmpty()) {
            addrs = collectIpAddresses(false);
            if (((List) addrs.get(4)).isEmpty()) {
                ((List) addrs.get(4)).add("127.0.0.1");
            }
            return addrs;
        }
        if (!isCellularNetwork(context)) {
            ((List) addrs.get(4)).add(CameraHttpServer.getHostname(context));
        }
        return addrs;
    }

    public static final String wifiInterfaceName;
    static {
        String iface = "wlan"; // default
        Pattern p = Pattern.compile("\\[(.+)\\]: \\[(.+)\\]");
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    MatchResult matchResult = m.toMatchResult();
                    if (matchResult.group(1).equals("wifi.interface")) {
                        iface = matchResult.group(2);
                        break;
                    }
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception ignored) {
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ignored) {
            }
            if (process != null) process.destroy();
        }
        wifiInterfaceName = iface;
    }

    // When assumeInterfaceName is set, only the wifi interface and
    // interfaces named like wlan* or eth* are used
    public static SparseArray collectIpAddresses(boolean assumeInterfaceName) {
        SparseArray addrs = new SparseArray();
        addrs.append(4, new ArrayList<String>());
        addrs.append(6, new ArrayList<String>());

        try {
            for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                final NetworkInterface interfc = interfaces.nextElement();
                if (!interfc.isUp() || interfc.isLoopback() || interfc.isPointToPoint() || interfc.isVirtual())
                    continue;

                if (assumeInterfaceName) {
                    String name = interfc.getName();
                    if (!TextUtils.isEmpty(name)) {
                        name = name.toLowerCase();
                        if (!(name.contains(wifiInterfaceName.toLowerCase()) || (name.contains("wlan")) || name.startsWith("eth")))
                            continue;
                    }
                }

                collectAddresses(addrs, interfc);
            }
        } catch (Exception ignore) {
        }
        return addrs;
    }

    public static void collectAddresses(SparseArray addrs, NetworkInterface interfc) {
        for (final Enumeration<InetAddress> addresses = interfc.getInetAddresses(); addresses.hasMoreElements(); ) {
            final InetAddress inetAddress = addresses.nextElement();
            if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress())
                continue;

            final String hostAddress = inetAddress.getHostAddress();
            if (hostAddress == null)
                continue;

            if (inetAddress instanceof Inet4Address) {
                ((List) addrs.get(4)).add(hostAddress);
            } else if (inetAddress instanceof Inet6Address && addrs.indexOfKey(6) >= 0) {
                final Inet6Address inet6Address = ((Inet6Address) inetAddress);
                if (inet6Address.isIPv4CompatibleAddress() || inet6Address.isSiteLocalAddress() || inet6Address.isAnyLocalAddress())
                    continue;
                // Remove scope
                int pos = hostAddress.indexOf('%');
                ((List) addrs.get(6)).add(pos >= 0 ? hostAddress.substring(0, pos) : hostAddress);
            }
        }
    }

    public static String sanitizeFileName(String fileName) {
        // Replace reserved characters with '_' and control characters with spaces
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("[\u0000-\u001F]", " ").trim();
    }

    public static Object getReferent(WeakReference weakReference) {
        return weakReference != null ? weakReference.get() : null;
    }

    public static boolean isWifiConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return false;
    }

    public static boolean isStreamingUrl(String url) {
        return isSrtUrl(url) || isRtmpUrl(url);
    }

    public static boolean isRtmpUrl(String uri) {
        if (uri == null) return false;
        if (uri.length() < 10) return false;
        if ((uri = uri.toLowerCase()).startsWith("rtm")) {
            // "rtmp://", "rtmpt://", "rtmps://", "rtmpe://", "rtmfp://", "rtmpte://", "rtmpts://"
            if (uri.startsWith("rtmp://")) return true;
            else if (uri.startsWith("rtmpt://")) return true;
            else if (uri.startsWith("rtmps://")) return true;
            else if (uri.startsWith("rtmpe://")) return true;
            else if (uri.startsWith("rtmfp://")) return true;
            else if (uri.startsWith("rtmpte://")) return true;
            else return uri.startsWith("rtmpts://");
        }
        return false;
    }

    public static boolean targetsAndroid10OrLater(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q;
    }

    public static boolean isSrtUrl(String uri) {
        return uri != null && uri.toLowerCase().startsWith("srt://");
    }

    public static boolean isPointInView(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        final int[] l = new int[2];
        view.getLocationOnScreen(l);
        final Rect viewRect = new Rect(l[0], l[1], l[0] + view.getWidth(), l[1] + view.getHeight());

        return viewRect.contains(x, y);
    }

    public static boolean isWifiApEnabled(Context context) {
        try {
            final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) return false;
            final Method apState = manager.getClass().getDeclaredMethod("getWifiApState");
            final int state = (int) apState.invoke(manager);
            final Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            final int value = (int) field.get(manager);
            return state == value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void trimOldRecordings(DocumentFile output, long maxTotalSize, long minAvailable) {
        if (maxTotalSize <= 0 && minAvailable <= 0) return;

        final DocumentFile[] files = output.listFiles();
        if (files.length < 2) return;

        final ArrayList<DocumentFile> mp4Files = new ArrayList<>();
        for (DocumentFile file : files) {
            final String fileName = file.getName();
            if (fileName != null && fileName.toLowerCase().endsWith(".mp4"))
                mp4Files.add(file);
        }

        if (mp4Files.size() < 2) return;

        if (maxTotalSize > 0) {
            long sum = 0;
            for (DocumentFile mp4File : mp4Files) sum += mp4File.length();
            minAvailable = Math.max(sum - maxTotalSize, minAvailable);
        }

        if (minAvailable <= 0) return;

        Collections.sort(mp4Files, new SortComparator(3));

        for (DocumentFile sz : mp4Files) {
            Log.d("Remove", sz.getName() + " ");
            minAvailable -= sz.length();
            sz.delete();
            if (minAvailable <= 0) break;
        }
    }

    public static void trimMediaStoreRecordings(USBCameraService service, long maxTotalSize, long minAvailable, boolean manualRecording) {
        if (maxTotalSize <= 0 && minAvailable <= 0) return;

        ArrayList<MediaRecording> files = queryDualCameraRecordings(service, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (files.size() < 2) return;

        try {
            final ContentResolver contentResolver = service.getApplicationContext().getContentResolver();
            if (manualRecording) {
                if (maxTotalSize > 0) {
                    long sum = 0;
                    for (MediaRecording file : files) {
                        if (file.relativePath.startsWith("DCIM/USBDualCamera/MD"))
                            sum += file.size;
                    }
                    minAvailable = Math.max(sum - maxTotalSize, minAvailable);
                }

                if (minAvailable <= 0) return;

                for (int i = files.size() - 1; i >= 0; --i) {
                    final MediaRecording file = files.get(i);
                    if (!file.relativePath.startsWith("DCIM/USBDualCamera/MD")) continue;
                    contentResolver.delete(file.uri, null, null);
                    Log.d("Remove", file.relativePath + " - " + file.displayName);
                    minAvailable -= file.size;
                    if (minAvailable <= 0) break;
                }
            } else {
                if (maxTotalSize > 0) {
                    long sum = 0;
                    for (MediaRecording file : files) {
                        if (!file.relativePath.startsWith("DCIM/USBDualCamera/MD"))
                            sum += file.size;
                    }
                    minAvailable = Math.max(sum - maxTotalSize, minAvailable);
                }

                if (minAvailable <= 0) return;

                for (int i = files.size() - 1; i >= 0; --i) {
                    final MediaRecording file = files.get(i);
                    if (file.relativePath.startsWith("DCIM/USBDualCamera/MD")) continue;
                    contentResolver.delete(file.uri, null, null);
                    Log.d("Remove", file.relativePath + " - " + file.displayName);
                    minAvailable -= file.size;
                    if (minAvailable <= 0) break;
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static ArrayList<MediaRecording> queryDualCameraRecordings(Context context, Uri contentUri) {
        ArrayList<MediaRecording> recordings = new ArrayList<>();

        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RELATIVE_PATH,
        };

        String selection = MediaStore.Video.Media.RELATIVE_PATH + " like ? ";

        String[] selectionArgs = new String[] { "%DCIM/USBDualCamera%" };

        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        try (Cursor cursor = context.getApplicationContext().getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int relPathCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH);
                int dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);

                while (cursor.moveToNext()) {
                    String relativePath = cursor.getString(relPathCol);

                    if (!relativePath.startsWith("DCIM/USBDualCamera"))
                        continue;

                    String name = cursor.getString(nameColumn);
                    long id = cursor.getLong(idColumn);
                    cursor.getLong(dateCol);
                    long size = cursor.getLong(sizeCol);

                    Uri videoUri = ContentUris.withAppendedId(contentUri, id);

                    recordings.add(new MediaRecording(videoUri, name, relativePath, size));
                }
            }
        }

        return recordings;
    }

    public static boolean hasValidSignature(ContextWrapper contextWrapper) {
        PackageManager pm = contextWrapper.getPackageManager();
        String packageName = contextWrapper.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            byte[] sigBytes = packageInfo.signatures[0].toByteArray();
            ByteArrayInputStream certStream = new ByteArrayInputStream(sigBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(certStream);
            byte[] encoded = cert.getEncoded();
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] sha1 = digest.digest(encoded);
            final String hash = Base64.encodeToString(sha1, Base64.DEFAULT).trim();
            return hash.equals("3l32rzM7QPeQJ/UFUbo+dyOUTrA=") || hash.equals("hxqROAeoZvXH19hOOGHdzK7K/os=");
        } catch (Exception ignore) {
        }
        return false;
    }

    public static String buildStreamUrl(StreamConfig c) {
        if (isStreamingUrl(c.url))
            return c.url;

        if (isSrtUrl(c.server)) {
            String base = c.server;
            if (!TextUtils.isEmpty(c.streamKey))
                base = appendQueryParam(base, "streamid", c.streamKey);
            if (!TextUtils.isEmpty(c.srtMode) && !"caller".equals(c.srtMode))
                base = appendQueryParam(base, "mode", c.srtMode);
            if (c.srtLatency > 0)
                base = appendQueryParam(base, "latency", Long.toString(c.srtLatency * 1000L));
            if (c.srtLossMaxTtl > 0)
                base = appendQueryParam(base, "lossmaxttl", Integer.toString(c.srtLossMaxTtl));
            if (c.srtMaxBw > 0)
                base = appendQueryParam(base, "maxbw", Long.toString(c.srtMaxBw));
            if (c.srtOverheadBw > 0)
                base = appendQueryParam(base, "oheadbw", Integer.toString(c.srtOverheadBw));
            if (c.srtPbKeyLen > 0 && c.srtPbKeyLen != 16)
                base = appendQueryParam(base, "pbkeylen", Integer.toString(c.srtPbKeyLen));
            if (!TextUtils.isEmpty(c.srtPassphrase))
                base = appendQueryParam(base, "passphrase", c.srtPassphrase);
            return base;
        }
        // Insert the stream name as the last path segment, before any query
        else if (isRtmpUrl(c.server)) {
            if (TextUtils.isEmpty(c.streamKey))
                return c.server;
            final String streamName = c.streamKey;
            final StringBuilder base = new StringBuilder(c.server);
            final int tokenStart = c.server.indexOf('?');
            if (tokenStart < 0) {
                if (!c.server.endsWith("/"))
                    base.append("/");
                base.append(streamName.startsWith("/") ? streamName.substring(1) : streamName);
            } else if (tokenStart > 0 && c.server.charAt(tokenStart - 1) == '/') {
                base.insert(tokenStart, streamName);
            } else {
                base.insert(tokenStart, "/" + streamName);
            }

            return base.toString();
        }

        return c.server;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
