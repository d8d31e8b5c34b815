/*
 * Runs the USB dual-camera service: it holds the UVC cameras, USB and built-in audio sources,
 * location updates, on-screen-display state and the notification that keeps it in the foreground.
 * drawOverlay turns the enabled OSD options (clock, activeKey, camera name, GPS text, custom text)
 * into a bitmap and converts it into YUV and alpha buffers on the caller's FrameCallback.
 * Recording requests from startRecording2 become RecordingTask objects placed on leftQueue or
 * rightQueue. Audio comes either from a USB device (setupUsbAudio) or from built-in AudioRecord
 * sources (startAudioCapture, startVoiceRecording). Per-device-pair audio settings and mix volumes
 * are read as JSON from SharedPreferences.
 */
package com.gallalio.android.usbdualcamera;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.AudioCapture;
import unnamed.AudioDataCallback;
import unnamed.AudioProfile;
import unnamed.CameraEntry;
import unnamed.CameraHttpServer;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.CameraServiceTask;
import unnamed.CompositeBridge;
import unnamed.DeviceMonitor;
import unnamed.DeviceState;
import unnamed.FrameCallback;
import unnamed.GpsLocationListener;
import unnamed.GrowableByteBuffer;
import unnamed.LevelMeter;
import unnamed.ListUtils;
import unnamed.LocalBinder;
import unnamed.MessageHelper;
import unnamed.PermissionHelper;
import unnamed.RecordingTask;
import unnamed.ServiceBroadcastReceiver;
import unnamed.ShowMessageTask;
import unnamed.StatusListener;
import unnamed.StringUtils;
import unnamed.UsbCameraFrameCallback;

public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener {
    /**
     * Gives the timestamp base of every recording file name: year-month-day, then
     * hour.minute.second and milliseconds padded to four digits. It is one static SimpleDateFormat
     * instance, which is not thread-safe.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);

    /**
     * Preference holding a JSON object keyed by device-pair key; each entry carries sampleRate,
     * channelCount and bitResolution, read by loadResolutionSettings.
     */
    private static final String SETTINGS_KEY = "com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings";
    /**
     * Preference holding a JSON object keyed by device-pair key, with the three mix volumes read
     * by loadMixVolumeSettings.
     */
    private static final String MIX_VOLUME_SETTINGS_KEY = "com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_mix_volume_settings";

    public ServiceBroadcastReceiver broadcastReceiver;
    public LocationManager locationManager;
    public SharedPreferences prefs;
    public USBAudio usbAudio;
    public CameraManager cameraManager;
    public Handler handler;
    public AudioManager audioManager;
    public USBAudio secondAudio;
    public SimpleDateFormat dateFormat;
    public PowerManager.WakeLock wakeLock;
    public DeviceMonitor deviceMonitor;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public CameraHttpServer motionHost;
    public CameraRecorder encoder;
    public AudioCapture audioMixer;
    public AudioRecord micRecord;
    public AudioRecord mixRecord;
    public AudioRecord auxRecord;
    public MediaProjection mediaProjection;
    public ByteBuffer pixelBuffer;
    public RendererHolder rendererHolder;
    public StaticLayout infoLayout;
    public AudioDeviceInfo audioInputDevice;
    public StaticLayout bottomLayout;
    public Future pendingTask;
    public WeakReference leftMeterRef;
    public WeakReference rightMeterRef;
    /**
     * Never below 1359, so the id given to startForeground is always positive and non-zero even
     * when hashCode() is negative or zero.
     */
    public final int notificationId = Math.max(hashCode(), 1359);
    public boolean micCaptureEnabled = false;
    public boolean dualCameraMode = false;
    /**
     * onBind hands this same binder to every client.
     */
    public final LocalBinder binder = new LocalBinder(this);
    /**
     * Recording tasks for the left (or only) output; each offer is made while holding the queue's
     * own monitor, the lock any other user of the queue must take too.
     */
    public final LinkedList leftQueue = new LinkedList<>();
    public final LinkedList rightQueue = new LinkedList<>();
    public long lastFrameTime = 0L;
    public long secondaryFrameTime = 0L;
    public boolean exifLocation = false;
    public boolean showDateTime = true;
    public boolean displayBattery = true;
    public boolean displayDevName = false;
    public boolean displayGps = false;
    public boolean displayLocationInfo = false;
    public boolean displayCustomText = false;
    /**
     * drawOverlay reads 0 as static custom text, 1 as scrolling toward the left and 2 as scrolling
     * toward the right.
     */
    public int animateMode = 0;
    public String customText = "";
    public final TextPaint textPaint = new TextPaint();
    public boolean addDeviceNameToFilename = false;
    public String camera1Name = "";
    public String camera2Name = "";
    public String activeKey = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    /**
     * Filled by startLocationUpdates and shown by drawOverlay when displayGps or
     * displayLocationInfo is set.
     */
    public String gpsStatusText = "";
    public volatile boolean micEnabled = true;
    public volatile boolean closing = false;
    public volatile boolean autoStartProjection = true;
    public volatile boolean isRestarting = false;
    /**
     * The three mix volumes start at 1.0 and are replaced only when loadMixVolumeSettings finds an
     * entry for the current device pair.
     */
    public float usbAudioMixVolume = 1.0f;
    public float usbAudioSecondaryMixVolume = 1.0f;
    public float builtInMicMixVolume = 1.0f;
    public final LevelMeter audioLevelMeter;
    public int audioBitResolution;
    public int audioSampleRate;
    public int audioChannelCount;
    public int frameSkip;
    /**
     * A value of 1 or more makes isCameraSupported accept any frame format.
     */
    public volatile float zoomLevel;
    public int errorCount;
    public final MotionDetection motionDetector;
    public boolean cameraBusy;
    public boolean cameraReady;
    public final ExecutorService executor;
    public final FrameCallback frameCallback;
    /**
     * OSD font size as a percentage of the shorter frame side.
     */
    public int osdSize;
    /**
     * Margin in half-percent steps: drawOverlay subtracts osdPadding * width / 200 from the width,
     * so 10 on a 1280-pixel frame leaves 1216 pixels.
     */
    public int osdPadding;
    /**
     * Positions 1, 3 and 6 are treated as right-aligned in drawOverlay.
     */
    public int osdPosition;
    public int osdBackgroundColor;
    public boolean liveStreamingRequested;
    public final GrowableByteBuffer frameBuffer;
    public final ArrayList cameraEntries;
    public final CompositeBridge compositeBridge;
    public long lastUsbEventTime;
    public long lastStatusTime;
    public boolean keepAwake;
    public final CameraServiceTask leftFrameSink;
    public final CameraServiceTask rightFrameSink;
    public int framesWritten;
    public final AudioDataCallback usbAudioCallback;
    /**
     * drawOverlay sets 30 while custom text is scrolling and 1000 otherwise.
     */
    public long overlayRefreshInterval;
    public final UsbCameraFrameCallback usbFrameCallback;

    /**
     * Opens a CAMCORDER-source 16-bit PCM AudioRecord into mixRecord, stereo only when
     * inputChannels is 2 and mono otherwise. If the platform rejects the parameters with
     * ERROR_BAD_VALUE, the method returns and mixRecord keeps its earlier value.
     */
    public final void startVoiceRecording(int sampleRate, int inputChannels, int minBufferMultiplier) {
        int inputChannelConfig = inputChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, inputChannelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return;
        }

        // The buffer is at least twice the third argument, in bytes: a minimum of 3840 with an
        // argument of 4096 gives 8192.
        minBufferSize = Math.max(minBufferSize, minBufferMultiplier * 2);
        mixRecord = new AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER,
                sampleRate,
                inputChannelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize);

        // Only runs when no input device has been chosen yet. A built-in mic always wins, and the
        // last one listed is kept; a telephony input is taken only while no built-in mic has been
        // found so far in the loop.
        if (audioInputDevice == null) {
            for (final AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    audioInputDevice = device;
                }
                if (audioInputDevice == null && device.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                    audioInputDevice = device;
                }
            }
        }

        // A USB input is never set as the preferred device here; when none was found, null is
        // passed, which leaves routing to the system.
        if (audioInputDevice == null || audioInputDevice.getType() != AudioDeviceInfo.TYPE_USB_DEVICE) {
            mixRecord.setPreferredDevice(audioInputDevice);
        }

        mixRecord.startRecording();
    }

    /**
     * Holds the meters weakly, so the service never keeps the views alive. Both old references are
     * cleared first; a null argument leaves that side with a cleared reference whose get() yields
     * null. New meters start at level zero.
     */
    public final void setMeterViews(VUMeterView leftMeter, VUMeterView rightMeter) {
        if (leftMeterRef != null) leftMeterRef.clear();
        if (rightMeterRef != null) rightMeterRef.clear();
        if (leftMeter != null) {
            leftMeter.setLevels(0, 0);
            leftMeterRef = new WeakReference<>(leftMeter);
        }
        if (rightMeter != null) {
            rightMeter.setLevels(0, 0);
            rightMeterRef = new WeakReference<>(rightMeter);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Renders OSD text into overlayOut.bitmap and converts it into overlayOut.yuvBuffer and
     * alphaBuffer. Info text and custom text are cached as StaticLayouts between calls.
     * scrollOffset persists on overlayOut, so each call advances the scroll by one step.
     */
    public final void drawOverlay(FrameCallback overlayOut, String cameraName, int width, int height, float scrollSpeed) {
        // With every OSD option off, overlayOut is left untouched and keeps whatever it last held.
        if (!hasOverlayContent()) {
            return;
        }

        // Integer percentage of the shorter side before clamping: a 1920x1080 frame with osdSize 5
        // gives 54.
        final int fontSizePx = StringUtils.clamp(Math.min(width, height) * osdSize / 100, 400f, 16f);
        // Both cached layouts depend on the paint's text size, so they are dropped whenever it
        // changes.
        if (textPaint.getTextSize() != fontSizePx) {
            textPaint.setTextSize(fontSizePx);
            bottomLayout = null;
            infoLayout = null;
        }

        // Lines are joined in a fixed order (clock, activeKey, camera name, GPS text), with a
        // separator only between non-empty parts.
        final StringBuilder sb = new StringBuilder(256);
        if (showDateTime) {
            final Date now = new Date(System.currentTimeMillis());
            sb.append(dateFormat.format(now));
        }
        if (displayBattery && !TextUtils.isEmpty(activeKey)) {
            if (sb.length() > 0) sb.append(System.lineSeparator());
            sb.append(activeKey);
        }
        if (displayDevName && !TextUtils.isEmpty(cameraName)) {
            if (sb.length() > 0) sb.append(System.lineSeparator());
            sb.append(cameraName);
        }
        if ((displayGps || displayLocationInfo) && !TextUtils.isEmpty(gpsStatusText)) {
            if (sb.length() > 0) sb.append(System.lineSeparator());
            sb.append(gpsStatusText);
        }

        // Measured width of the info text with the current paint; together with the custom text
        // width it sets the bitmap width.
        final int infoTextWidth = Math.round(Layout.getDesiredWidth(sb, textPaint));
        // Right alignment affects both layouts' alignment and where static custom text is pinned.
        final boolean rightAligned = osdPosition == 1 || osdPosition == 3 || osdPosition == 6;

        int customTextWidth = 0;
        int textHeight = 0;
        // The custom-text layout is built at its own measured width, so it is never wrapped, and
        // it is rebuilt only after the font size changes or after custom text was disabled or
        // empty.
        if (displayCustomText && !TextUtils.isEmpty(customText)) {
            if (bottomLayout == null) {
                customTextWidth = Math.round(Layout.getDesiredWidth(customText, textPaint));
                bottomLayout = new StaticLayout(customText, textPaint,
                        customTextWidth, rightAligned ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            }
        } else {
            bottomLayout = null;
        }
        // customTextWidth is reloaded from the cached layout on every call, because it is measured
        // only when the layout is built.
        if (bottomLayout != null) {
            customTextWidth = bottomLayout.getWidth();
            textHeight = bottomLayout.getHeight();
        }

        final int maxTextWidth = Math.max(infoTextWidth, customTextWidth);
        // Widest text, capped at the frame width minus padding; zero means there is nothing to
        // draw.
        final int clippedWidth = Math.min(width - osdPadding * width / 200, maxTextWidth);
        if (clippedWidth == 0) {
            return;
        }
        // Rounds up to a multiple of 4 that is always strictly greater: 100 becomes 104 and 101
        // becomes 104.
        final int layoutWidth = (clippedWidth / 4 + 1) * 4;

        if (!TextUtils.isEmpty(sb)) {
            // The info layout is reused while its text is unchanged and rebuilt when the text
            // differs, for example when the clock's displayed time changes.
            if (infoLayout != null && !TextUtils.equals(sb, infoLayout.getText())) {
                infoLayout = null;
            }
            if (infoLayout == null) {
                infoLayout = new StaticLayout(sb, textPaint,
                        layoutWidth, rightAligned ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            }
            // textHeight is the custom text height plus the info text height, since the two are
            // stacked.
            textHeight += infoLayout.getHeight();
        } else {
            infoLayout = null;
        }

        if (textHeight == 0) {
            return;
        }
        final int clippedHeight = Math.min(height - osdPadding * height / 200, textHeight);

        // Bitmap dimensions are kept at multiples of 4 for the I420 conversion
        final int bitmapWidth = layoutWidth / 4 * 4;
        // layoutWidth is already a multiple of 4; the height is rounded down, so 57 becomes 56 and
        // anything under 4 becomes 0 and ends the call.
        final int bitmapHeight = clippedHeight / 4 * 4;
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return;
        }

        final Canvas canvas;

        // The bitmap and canvas are swapped under overlayOut's lock: a bitmap of the wrong size is
        // recycled, and a new bitmap always gets a new canvas.
        synchronized (overlayOut) {
            if (overlayOut.bitmap != null && (overlayOut.bitmap.getWidth() != bitmapWidth || overlayOut.bitmap.getHeight() != bitmapHeight)) {
                overlayOut.bitmap.recycle();
                overlayOut.bitmap = null;
            }

            if (overlayOut.bitmap == null) {
                overlayOut.canvas = null;
                overlayOut.bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            }
            if (overlayOut.canvas == null) {
                overlayOut.canvas = new Canvas(overlayOut.bitmap);
            }

            canvas = overlayOut.canvas;
        }

        // SRC mode overwrites every pixel, alpha included, with the background colour, wiping the
        // previous frame's text instead of blending over it.
        canvas.drawColor(osdBackgroundColor, PorterDuff.Mode.SRC);

        // save and restore keep the translate below from accumulating on the reused canvas across
        // calls.
        canvas.save();

        if (infoLayout != null) {
            infoLayout.draw(canvas);
        }

        if (bottomLayout != null) {
            // Static right-aligned custom text is pinned to the right edge: a 400-pixel bitmap and
            // 300-pixel text give an offset of 100.
            if (animateMode == 0 && rightAligned) {
                overlayOut.scrollOffset = bitmapWidth - customTextWidth;
            }
            // Custom text is drawn under the info text, shifted by the current scroll offset.
            canvas.translate(overlayOut.scrollOffset, infoLayout == null ? 0 : infoLayout.getHeight());
            bottomLayout.draw(canvas);

            // Scroll the custom text when it is wider than the overlay
            if (customTextWidth > bitmapWidth && animateMode > 0) {
                // A short refresh keeps the scroll moving; static text only needs a refresh each
                // second for the clock.
                overlayRefreshInterval = 30;
                // Step = (width >> 8) * min(scrollSpeed, 30), at least 1: width 1920 gives 7, so
                // speed 2 moves 14 pixels per call; width 200 gives 0, which becomes 1.
                final int offset = Math.max((int) (((width >> 8) * Math.min(scrollSpeed, 30f))), 1);
                // Mode 1 moves left and wraps to the right edge once the text is fully off the
                // left side; mode 2 is the mirror case.
                if (animateMode == 1) {
                    overlayOut.scrollOffset -= offset;
                    if (overlayOut.scrollOffset < -customTextWidth) {
                        overlayOut.scrollOffset = bitmapWidth;
                    }
                } else if (animateMode == 2) {
                    overlayOut.scrollOffset += offset;
                    if (overlayOut.scrollOffset > bitmapWidth) {
                        overlayOut.scrollOffset = -customTextWidth;
                    }
                }
            } else {
                overlayRefreshInterval = 1000;
            }
        } else {
            overlayRefreshInterval = 1000;
        }

        canvas.restore();

        // Both buffers hold twice the pixel count in bytes, which covers an I420 frame (1.5 bytes
        // per pixel). They only ever grow, so a smaller overlay reuses the larger buffers.
        if (overlayOut.bitmap != null) {
            overlayOut.bitmapWidth = bitmapWidth;
            overlayOut.bitmapHeight = bitmapHeight;
            final int size = bitmapWidth * bitmapHeight;
            if (overlayOut.alphaBuffer == null || overlayOut.alphaBuffer.capacity() < size * 2) {
                overlayOut.alphaBuffer = ByteBuffer.allocateDirect(size * 2);
            }
            if (overlayOut.yuvBuffer == null || overlayOut.yuvBuffer.capacity() < size * 2) {
                overlayOut.yuvBuffer = ByteBuffer.allocateDirect(size * 2);
            }
            Decoder.nativeBitmapRGBAToI420Alpha(overlayOut.bitmap, overlayOut.yuvBuffer, overlayOut.alphaBuffer);
        }
    }

    /**
     * Reads the audio settings saved for the current device pair. Without a pair key nothing
     * changes. When saving is off, the entry is missing, or the JSON fails to parse (an empty
     * string throws and is caught), sample rate and channel count fall back to 0 while
     * bitResolution is kept. setupUsbAudio treats a zero sample rate as unspecified.
     */
    public final void loadResolutionSettings() {
        final String devicePairKey = getDevicePairKey();
        if (devicePairKey == null) return;

        if (prefs.getBoolean("save_latest_resolution", true)) {
            final String settings = prefs.getString(SETTINGS_KEY, "");

            try {
                final JSONObject obj = new JSONObject(settings);
                if (obj.has(devicePairKey)) {
                    final JSONObject settingsInfo = obj.getJSONObject(devicePairKey);
                    audioSampleRate = settingsInfo.getInt("sampleRate");
                    audioChannelCount = settingsInfo.getInt("channelCount");
                    audioBitResolution = settingsInfo.getInt("bitResolution");
                    return;
                }
            } catch (Exception ignored) {}
        }

        audioSampleRate = 0;
        audioChannelCount = 0;
    }

    /**
     * On the main thread the message is shown at once; from any other thread it is posted to
     * handler. It is dropped without notice if handler is null. The local copy makes the null
     * check and the post use the same reference.
     */
    public final void showMessage(int i, Context context, String s) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MessageHelper.show(i, context, s);
        } else {
            final Handler messageHandler = handler;
            if (null == messageHandler) return;
            messageHandler.post(new ShowMessageTask(USBCameraService.this, context, s, i));
        }
    }

    /**
     * Returns null when the storage or camera checks fail. Otherwise the output path is returned,
     * or two paths joined by a comma when both cameras and the encoder exist. Both files share one
     * timestamp so a pair can be matched.
     */
    public final String startRecording2(boolean audioOnly) {
        if (!checkStoragePermission()) return null;
        if (!hasAnyCamera()) return null;

        final String fileName = FILE_DATE_FORMAT.format(new Date());
        if (encoder != null && secondaryCamera != null && primaryCamera != null) {
            // Left file: timestamp plus ".L", or plus the sanitized first camera name when device
            // names go into file names.
            final RecordingTask recordingTask1 = new RecordingTask(this, addDeviceNameToFilename ? StringUtils.concatBuilder(fileName, ".").append(AppUtils.sanitizeFileName(camera1Name)).toString() : ListUtils.concat(fileName, ".L"), audioOnly);
            synchronized (leftQueue) {
                leftQueue.offer(recordingTask1);
            }
            final String output1 = recordingTask1.outputPath;
            final RecordingTask recordingTask2 = new RecordingTask(this, addDeviceNameToFilename ? StringUtils.concatBuilder(fileName, ".").append(AppUtils.sanitizeFileName(camera2Name)).toString() : ListUtils.concat(fileName, ".R"), audioOnly);
            synchronized (rightQueue) {
                rightQueue.offer(recordingTask2);
            }
            // Result has the form leftPath,rightPath.
            return StringUtils.concatBuilder(output1, ",").append(recordingTask2.outputPath).toString();
        } else {
            // Single-output path: also taken when both cameras exist but encoder is null; then the
            // name carries both camera names joined by a dot.
            String fileName2 = fileName;
            if (addDeviceNameToFilename) {
                if (hasBothCameras()) {
                    fileName2 = StringUtils.concatBuilder(fileName, ".").append(AppUtils.sanitizeFileName(camera1Name + "." + camera2Name)).toString();
                } else if (primaryCamera != null) {
                    fileName2 = StringUtils.concatBuilder(fileName, ".").append(AppUtils.sanitizeFileName(camera1Name)).toString();
                } else if (secondaryCamera != null) {
                    fileName2 = StringUtils.concatBuilder(fileName, ".").append(AppUtils.sanitizeFileName(camera2Name)).toString();
                }
            }
            final RecordingTask recordingTask1 = new RecordingTask(this, fileName2, audioOnly);
            synchronized (leftQueue) {
                leftQueue.offer(recordingTask1);
            }
            return recordingTask1.outputPath;
        }
    }

    /**
     * Rebuilds cameraEntries from the Camera2 ids, so without CAMERA permission the list stays
     * empty. Entries are gathered in a HashSet, so duplicates merge as far as CameraEntry's
     * equality allows, and the final order does not follow the id order. Any exception leaves the
     * list empty, because entries are added only at the end.
     */
    public final void enumerateCameras() {
        cameraEntries.clear();

        if (PermissionHelper.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;

        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

        try {
            final HashSet set = new HashSet();
            for (final String id : cameraManager.getCameraIdList()) {
                final CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);

                boolean isLogicalMultiCamera = false;
                // The capability check and getPhysicalCameraIds both need API 28, so older devices
                // list each id as-is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    final int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

                    if (capabilities != null) {
                        for (int cap : capabilities) {
                            if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == cap) {
                                isLogicalMultiCamera = true;
                                break;
                            }
                        }
                    }
                }

                // A logical multi-camera is listed by its physical cameras
                if (isLogicalMultiCamera) {
                    final ArrayList physicalIds = new ArrayList(chars.getPhysicalCameraIds());
                    // Only a logical camera with more than one physical camera is split into
                    // entries carrying the logical id and each physical id; otherwise it is listed
                    // as itself.
                    if (physicalIds.size() > 1) {
                        for (Object idObj : physicalIds) {
                            final String physId = (String) idObj;
                            set.add(new CameraEntry(this, id, physId, physId));
                        }
                        continue;
                    }
                }

                set.add(new CameraEntry(this, id, id, id));
            }

            cameraEntries.addAll(set);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts built-in microphone capture only when mic capture is on, no USB audio source exists
     * and no built-in capture is running. USB audio takes precedence and stops built-in capture.
     * The finally block runs updateAudioFormat on every path, early returns included.
     */
    public final void startAudioCapture() {
        try {
            if (autoStartProjection && mediaProjection == null) {
                // Status 29 is sent while projection should start on its own but none exists yet.
                sendStatusUpdate(29, -1);
            }

            if (!micCaptureEnabled) {
                stopAudioCapture();
                return;
            }

            final boolean usbRecorder = usbAudio != null;
            final boolean secondarySource = secondAudio != null;
            if (usbRecorder || secondarySource) {
                stopAudioCapture();
                return;
            }

            final boolean standardRecorder = micRecord != null;
            final boolean multiSource = audioMixer != null;
            if (standardRecorder || multiSource) {
                return;
            }

            micRecord = AppUtils.findAudioRecord(new int[1]);
            if (micRecord == null) return;
            micRecord.setPreferredDevice(audioInputDevice);
            micRecord.startRecording();
            // If the record does not reach the recording state, for example when another app holds
            // the mic, it is released and a message is shown instead of starting the capture.
            if (micRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioMixer = new AudioCapture(this);
                audioMixer.start();
            } else {
                micRecord.stop();
                micRecord.release();
                micRecord = null;
                showMessage(1, this, getString(R.string.mic_occupied));
            }
        } finally {
            updateAudioFormat();
        }
    }

    /**
     * Returns either a permission prompt or startRecording2's result (paths, or null), so callers
     * get a string in both the success and the refusal case. The prompt is given only when write
     * permission is missing and AppUtils.targetsAndroid10OrLater is false.
     */
    public final String startRecordingOrPrompt() {
        if (PermissionHelper.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !AppUtils.targetsAndroid10OrLater(this)) {
            return getString(R.string.write_storage_permission_prompt);
        }
        return startRecording2(false);
    }

    /**
     * Unlike loadResolutionSettings, this never resets the volumes: a missing entry or bad JSON
     * keeps the current values, and a missing field inside an entry becomes 1.0.
     */
    public final void loadMixVolumeSettings() {
        final String devicePairKey = getDevicePairKey();
        if (devicePairKey == null) return;

        final String settings = prefs.getString(MIX_VOLUME_SETTINGS_KEY, "");

        try {
            final JSONObject obj = new JSONObject(settings);
            if (obj.has(devicePairKey)) {
                final JSONObject itemSettings = obj.getJSONObject(devicePairKey);
                usbAudioMixVolume = (float) itemSettings.optDouble("usbAudioMixVolume", 1.0);
                usbAudioSecondaryMixVolume = (float) itemSettings.optDouble("usbAudioSecondaryMixVolume", 1.0);
                builtInMicMixVolume = (float) itemSettings.optDouble("builtInMicMixVolume", 1.0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * On API 30 and later, media playback is always declared, and microphone, camera and
     * projection types are added only when permission is granted or a projection exists. Declaring
     * types that are not held can make startForeground throw. Any exception stops the service.
     */
    public final void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int typeFlags = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;

                if (PermissionHelper.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    typeFlags |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }

                if (PermissionHelper.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    typeFlags |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }

                if (mediaProjection != null) {
                    typeFlags |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                }

                startForeground(notificationId,
                        buildNotification(getString(R.string.app_name), getString(R.string.running)),
                        typeFlags
                );
            } else {
                startForeground(notificationId,
                        buildNotification(getString(R.string.app_name), getString(R.string.running)));
            }
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Returns false while no size is set. Otherwise it returns true for compressed formats (MJPEG,
     * H.264 or any format UVCCamera counts as compressed), for a zoom level of 1 or more, or when
     * getCameraCount() is 0 or less. An uncompressed size at zoom 0.5 with one camera counted
     * gives false.
     */
    public final boolean isCameraSupported(UVCCamera unifiedCamera) {
        final Size size = unifiedCamera.getCurrentSize();
        if (size != null) {
            return zoomLevel >= 1f || ((size.format == UVCCamera.mjpegFourcc || size.format == UVCCamera.h264Fourcc || UVCCamera.isCompressedFormat(size.format)) || getCameraCount() <= 0);
        }
        return false;
    }

    /**
     * A non-zero open result discards and closes the device and leaves usbAudio null.
     */
    public final void setupUsbAudio(final DeviceState controlBlock, final int bitResolution, final int sampleRate, final int channelCount, final boolean preferAnalogInput) {
        usbAudio = new USBAudio(this);
        final USBAudio audio = usbAudio;

        if (audio.open(controlBlock, preferAnalogInput) != 0) {
            usbAudio = null;
            audio.close();
            return;
        }

        audio.setCallback(usbAudioCallback);
        closing = false;
        isRestarting = false;

        AudioRecord mixedRecord = null;

        // With mic or projection in use, an AudioRecord matched to the USB device's cached
        // profiles is created only to read its sample rate and channel count, so USB capture runs
        // in a format the mix can share; it is released at the end.
        if (micEnabled || autoStartProjection) {
            final AudioProfile[] audioInfo = usbAudio.getCachedAudioInfo();
            if (audioInfo != null) {
                mixedRecord = AppUtils.createAudioRecordForProfiles(
                        audioInfo,
                        autoStartProjection ? 2 : 0);
            }
        }

        if (mixedRecord == null) {
            int finalSampleRate = sampleRate;
            // A zero sample rate becomes 48000 when the device lacks low-rate support.
            if (finalSampleRate == 0 && !usbAudio.supportsLowSampleRate()) {
                finalSampleRate = 48000;
            }
            usbAudio.startCapture(bitResolution, finalSampleRate, channelCount);
        } else {
            usbAudio.startCapture(
                    usbAudio.supportsBitResolution(16) ? 16 : 0,
                    mixedRecord.getSampleRate(),
                    mixedRecord.getChannelCount());
        }

        if (mixedRecord != null) {
            try {
                mixedRecord.release();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Registers for updates on the first of GPS or network that exists on the device, and never
     * tries the second once the first is found, even if registration fails. A disabled provider
     * triggers a warning but is still registered.
     */
    public final void startLocationUpdates() {
        if (locationManager == null) {
            return;
        }

        gpsStatusText = getString(R.string.osd_no_gps);
        final ArrayList ps = new ArrayList();
        ps.add(LocationManager.GPS_PROVIDER);
        ps.add(LocationManager.NETWORK_PROVIDER);
        final List allProviders = locationManager.getAllProviders();

        for (Object p : ps) {
            final String p1 = (String) p;
            if (!allProviders.contains(p1)) {
                continue;
            }

            if (!locationManager.isProviderEnabled(p1)) {
                showMessage(1, this, getString(R.string.gps_off_prompt));
            }
            if (PermissionHelper.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The last known fix is always taken from the network provider, whichever provider
                // is registered.
                final Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                locationListener.lastLocation = lastKnownLocation;
                try {
                    // Removing the listener first prevents a second registration when this is
                    // called again.
                    locationManager.removeUpdates(locationListener);
                    // Updates come every 5000 ms or 20 m on the main looper.
                    locationManager.requestLocationUpdates(p1, 5000L, 20, locationListener, Looper.getMainLooper());
                    gpsStatusText = getString(R.string.osd_gps_waiting);
                } catch (Exception ex) {
                    gpsStatusText = getString(R.string.osd_no_gps);
                }
            } else {
                gpsStatusText = getString(R.string.osd_gps_no_permission);
            }
            break;
        }

        // Status 26 is sent whatever the outcome, after gpsStatusText has its final value.
        sendStatusUpdate(26, -1);
    }

    /**
     * Only dual-camera mode can report a missing camera; it is true when either camera is absent.
     */
    public final boolean isCameraMissing() {
        return dualCameraMode && (primaryCamera == null || secondaryCamera == null);
    }

    public final boolean hasOverlayContent() {
        return showDateTime || displayBattery || displayDevName || displayGps || displayLocationInfo || displayCustomText;
    }

    /**
     * True only when a camera exists and nothing is using it: not busy, no motion detection, no
     * recording and no HTTP stream clients.
     */
    public final boolean isCaptureIdle() {
        boolean streamActive = cameraBusy || motionDetector.isRunning() || isRecording() || (motionHost != null && motionHost.hasStreamClients());
        return hasAnyCamera() && !streamActive;
    }
}
