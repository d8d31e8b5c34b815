/*
 * An Android service that owns up to two USB cameras or one combined camera, their USB audio
 * sources, the recorders and the HTTP/RTSP streaming server, and reports state changes to the rest
 * of the app through local broadcasts. loadSettings turns stored preferences into overlay text
 * settings, the typeface, the battery receiver and location updates. The recording,
 * motion-detection and resolution methods first check shared flags such as mMotionBusy, the
 * recorder state and the server's client counts, and only then act. Every state change ends in
 * sendStatusUpdate, which broadcasts a status code and, for some codes, refreshes the foreground
 * notification under mId.
 */
package com.gallalio.android.usbdualcamera;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import unnamed.AppUtils;
import unnamed.AudioProfile;
import unnamed.CameraHttpServer;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.CameraServiceTask;
import unnamed.CameraWorker;
import unnamed.CompositeBridge;
import unnamed.FileOutput;
import unnamed.FormatHint;
import unnamed.FrameCallback;
import unnamed.GpsLocationListener;
import unnamed.HandlerCallback;
import unnamed.ListUtils;
import unnamed.MessageUtils;
import unnamed.MultiRoleHandler;
import unnamed.NotificationHelper;
import unnamed.PermissionHelper;
import unnamed.PresetOption;
import unnamed.RtspStartTask;
import unnamed.ServiceBinder;
import unnamed.ServiceBroadcastReceiver;
import unnamed.ServiceTimer;
import unnamed.StatusListener2;
import unnamed.StringBuilderUtils;
import unnamed.UsbImageListener;
import unnamed.WatermarkOverlay;

public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener2 {

    /**
     * Used by beginRecording to name recording files; the pattern sorts names by time and contains
     * no characters that are illegal in file names.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);

    public ServiceBroadcastReceiver mBatteryReceiver;
    public LocationManager mLocationManager;
    public ArrayList mFormatList;
    public SharedPreferences mSharedPrefs;
    public USBAudio mUSBAudio;
    public AudioDeviceInfo mSelectedAudioDevice;
    public Handler mHandler;
    public USBAudio mUSBAudio2;
    public SimpleDateFormat mDateFormat;
    public PowerManager.WakeLock mWakeLock;
    public UVCCamera mLeftCamera;
    public UVCCamera mRightCamera;
    public CameraHttpServer httpServer;
    // The super camera (Combo various resolutions / concatenated dual-eye)
    public SuperCamera mSuperCamera;
    public CameraRecorder mRecorder;
    public CameraRecorder mRecorder2; // For dual output
    public CameraWorker mCameraWorker;
    public WatermarkOverlay mFileOutput;
    public AudioRecord mAudioRecord;
    public MediaProjection mMediaProjection;
    public RendererHolder mRendererHolder;
    public StaticLayout mCustomTextLayout;
    public StaticLayout mStatusLayout;
    public Future mProcessTask;

    /**
     * Notification id passed to NotificationHelper.notify in sendStatusUpdate; it is never below
     * 1359, even when hashCode is smaller or negative.
     */
    public final int mId = Math.max(this.hashCode(), 1359);
    public boolean mIsForeground = false;
    /**
     * Passed through ListUtils.ordinal in beginRecording to pick how the combined frame of two
     * cameras is sized.
     */
    public int dualCameraDisplayMode = 3;
    public boolean mRecordingLoopEnabled = false;
    public long mVideoEventWriteCount = 0L;
    public long mLastStorageCheck = 0L;
    public boolean exifGps = false;
    public boolean mAutoStart = true;
    public boolean mShowBattery = true;
    public boolean mShowDevName = false;
    public boolean mShowGps = false;
    public boolean mShowSpeed = false;
    public boolean mShowText2 = false;
    public int mTextAnimateMode = 0;
    public String mText1 = "";
    public final TextPaint textPaint = new TextPaint();
    public boolean mUseDeviceName = false;
    /**
     * Names written into overlays and file names; mDeviceName1 belongs to the left camera,
     * mDeviceName2 to the right one and mSharedDeviceName to the combined frame.
     */
    public String mDeviceName1 = "", mDeviceName2 = "", mSharedDeviceName = "", mSelectedDevName1 = "";

    public final GpsLocationListener mLocationListener = new GpsLocationListener(this);

    public String locationText = "";
    public boolean speedUnit = true;

    public volatile boolean mNeedsRestart = false;
    public volatile boolean mMotionThreadPaused = false;
    public volatile boolean mAutoStartProjection = true;
    public volatile boolean mManualStop = false;

    public float scale = 1.0f;
    public WeakReference mMainActivity = null;

    public final CompositeBridge mAudioCaptureRunner;
    public int mFrameWidth;
    public int mFrameHeight;
    public int mFrameRate;
    public int mWidth, mHeight;
    /**
     * Compared with exactly 1.0f in canUseSharedResolution, so any other value counts as a changed
     * ratio.
     */
    public volatile float mZoomRatio;

    public final MotionDetection mMotionDetection;
    /**
     * True from the moment startMotionDetection begins until mMotionStopTask runs or
     * stopMotionDetection clears it; while true, resolution changes are refused.
     */
    public boolean mMotionBusy;
    public final ExecutorService mIOExecutor;

    // Overlay states for the combined, left and right frames
    public final FrameCallback osdDual;
    public final FrameCallback audioSink2;
    public final FrameCallback osdRight;

    public int mSizeRatio;
    public int mPixelRatio;
    public int mTextPos;
    public int mBackColor;
    public boolean mIsLeftDisabled;
    public boolean mIsRightDisabled;
    public boolean mVibrateOnUnplug;
    public final ServiceBroadcastReceiver mMuteReceiver;
    public volatile boolean mStopping;
    public int mAudioCount;
    /**
     * List of PresetOption entries that findPreset searches by their toString text.
     */
    public final ArrayList mCameraList2;
    public final ServiceBinder mServiceBinder;
    public long lastUsbFrameTime;
    public boolean mAudioRequested;
    public final CameraServiceTask mCloseCameraTask;
    public int mLastMotion;
    public final Object mFileMuxerLock;
    public long mLastCacheCheck;
    public final ServiceTimer mServiceTimer;
    public final CameraServiceTask mMotionStopTask;
    public final HandlerCallback mHandlerCallback;
    public final UsbImageListener mAudioChangedListener;
    public final UsbImageListener mImageListener;
    public int mMaxErrorCount;

    /**
     * Reads every overlay and location preference again and rebuilds the derived state, so it can
     * be called repeatedly after settings change. The battery receiver and location updates are
     * switched on or off to match, not just switched on.
     */
    public final void loadSettings() {
        // The auto-start flag comes from the "display_timestamp" key with a default of false.
        mAutoStart = mSharedPrefs.getBoolean("display_timestamp", false);
        mShowDevName = mSharedPrefs.getBoolean("display_dev_name", false);
        mShowBattery = mSharedPrefs.getBoolean("display_battery_info", false);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so GPS and speed overlays stay off
        // without fine-location permission, whatever the preferences say.
        boolean hasLocationPermission = (PermissionHelper.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                == 0);

        mShowGps = hasLocationPermission && mSharedPrefs.getBoolean("display_gps_location", false);
        mShowSpeed = hasLocationPermission && mSharedPrefs.getBoolean("display_speed", false);
        mText1 = mSharedPrefs.getString("text_custom", "");
        // The second custom text is shown only if it is enabled and the first custom text is not
        // empty.
        mShowText2 = mSharedPrefs.getBoolean("show_text_custom", true) && !TextUtils.isEmpty(mText1);
        mTextAnimateMode = AppUtils.parseIntOrDefault(0, mSharedPrefs.getString("animate_long_text", "0"));

        // Resets the scroll position of all three overlays so that animated text starts again from
        // the start with the new text.
        audioSink2.scrollOffset = 0;
        osdDual.scrollOffset = 0;
        osdRight.scrollOffset = 0;

        if (mShowBattery) {
            // Registers the receiver only once; calling loadSettings again while battery display
            // is on does not register it twice.
            if (mBatteryReceiver == null) {
                mBatteryReceiver = new ServiceBroadcastReceiver(this, 1);
                IntentFilter intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(mBatteryReceiver, intentfilter);
            }
        } else {
            // Unregisters only when a receiver exists, so turning the display off twice does not
            // throw.
            if (mBatteryReceiver != null) unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }

        if (mShowGps || mShowSpeed) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            String pattern = mSharedPrefs.getString("custom_dt_format", "yyyy-MM-dd E HH:mm:ss");
            // An empty stored pattern falls back to the default; an invalid pattern makes
            // SimpleDateFormat throw, and the catch below uses the default instead.
            if (TextUtils.isEmpty(pattern)) pattern = "yyyy-MM-dd E HH:mm:ss";
            mDateFormat = new SimpleDateFormat(pattern, getResources().getConfiguration().locale);
        } catch (Exception ex) {
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss", getResources().getConfiguration().locale);
        }

        // Font, colours and padding are loaded only when some overlay content will be drawn;
        // otherwise textPaint and the size fields keep their earlier values.
        if (hasOverlayContent()) {
            final int fontStyle = AppUtils.parseIntOrDefault(Typeface.NORMAL, mSharedPrefs.getString("font_style", "0"));
            final File customFontFile = VideoOverlayFragment.getCustomFontFile(this);
            Typeface typeface;
            // With no custom font file, the named system font is used. With one, the chain tries
            // the file with the style, then the file alone, then the default font name with the
            // style, and finally Typeface.DEFAULT, so a bad file never leaves typeface unset.
            if (customFontFile == null) {
                try {
                    typeface = Typeface.create(mSharedPrefs.getString("text_font", VideoOverlayFragment.DEFAULT_FONT), fontStyle);
                } catch (Exception ignored) {
                    typeface = Typeface.DEFAULT;
                }
            } else {
                try {
                    typeface = Typeface.create(Typeface.createFromFile(customFontFile), fontStyle);
                } catch (Exception e) {
                    try {
                        typeface = Typeface.createFromFile(customFontFile);
                    } catch (Exception exx) {
                        try {
                            typeface = Typeface.create(VideoOverlayFragment.DEFAULT_FONT, fontStyle);
                        } catch (Exception exxx) {
                            typeface = Typeface.DEFAULT;
                        }
                    }
                }
            }

            final int textColor = mSharedPrefs.getInt("text_color", Color.WHITE);
            mBackColor = mSharedPrefs.getInt("background_color", Color.TRANSPARENT);
            mPixelRatio = mSharedPrefs.getInt("osd_padding_int", 1);
            mSizeRatio = mSharedPrefs.getInt("osd_size_int", 100);
            mTextPos = AppUtils.parseIntOrDefault(0, mSharedPrefs.getString("text_position", "0"));

            textPaint.setTypeface(typeface);
            textPaint.setColor(textColor);
            textPaint.setAntiAlias(true);
        }

        // Drops both cached text layouts so that none built with the old paint or text is left
        // behind.
        mStatusLayout = mCustomTextLayout = null;
        // speedUnit is true only when the stored "speed_unit" value is "0".
        speedUnit = "0".equals(mSharedPrefs.getString("speed_unit", "0"));

        // Watermark and location work are done only when a camera is attached. Location updates
        // are removed only if EXIF GPS tagging does not still need them.
        if (hasAnyCamera()) {
            mFileOutput.updateWatermark(getPreviewHeight(), getPreviewWidth());
            if (mShowGps || mShowSpeed) {
                startLocationUpdates();
            } else if (!exifGps && mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }
    }

    /**
     * Returns an empty string on success or a localized reason for refusal. The total of MJPEG,
     * FLV and RTSP clients must be at most 1; for example one MJPEG client and one RTSP client
     * make 2, and the change is refused.
     */
    public final String applyResolutionIndex(int resIdx) {
        final int hostingCount = httpServer.mjpegClients.size() + httpServer.flvClients
                .size();
        if (hostingCount + httpServer.rtspClientCount > 1) {
            return this.getString(R.string.more_than_one_client);
        }

        if (isRecording() || mMotionDetection.isRunning() || mMotionBusy) {
            return getString(R.string.cannot_change_size);
        }

        // The resize runs as RtspStartTask with code 7 on the IO executor. get() blocks the caller
        // until it ends, and any failure inside it is swallowed, so the caller still gets an empty
        // string.
        RtspStartTask applyResTask = new RtspStartTask(this, resIdx, 7);
        Future<?> f = mIOExecutor.submit(applyResTask);

        try {
            f.get();
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Like applyResolutionIndex, returns an empty string on success or a localized message. It
     * needs both cameras present and no recording or motion detection active.
     */
    public final String getDualCameraError() {
        boolean isRming = isRecording();
        if (isRming || mMotionBusy || mMotionDetection.isRunning()) {
            return getString(R.string.stop_recording);
        }
        if (!(mLeftCamera != null && mRightCamera != null)) {
            return getString(R.string.server_requires_dual_cameraa);
        }

        // The work (CameraServiceTask code 11) has to run on the main thread; wrapping it in a
        // FutureTask lets this method wait for it to finish before returning.
        FutureTask<Boolean> rt = new FutureTask<>(new CameraServiceTask(this, 11), null);
        runOnMainThread(rt);

        try {
            rt.get();
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Only acts when the server is running: it restarts RTSP and broadcasts status 12 so that
     * listeners refresh their client display.
     */
    public final void resetClientStatus() {
        if (httpServer.serverStarted) {
            httpServer.restartRtsp();
            sendStatusUpdate(12, -1);
        }
    }

    /**
     * True while the server needs encoded video or motion detection is running.
     */
    public final boolean isBusy() {
        return httpServer.needsVideoEncode() || mMotionDetection.isRunning();
    }

    /**
     * Deletes old recordings to keep within a quota of 104857600 minus W0(). The md flag picks the
     * motion-detection set and its counter (mLastStorageCheck) instead of the normal set and
     * mVideoEventWriteCount.
     */
    public final void openRecordingFile(boolean md) {
        final long quota = 104857600L - W0();
        // When the app targets Android 10 or later, trimming goes through MediaStore and no file
        // path is built.
        if (AppUtils.targetsAndroid10OrLater(this)) {
            if (md) {
                AppUtils.trimMediaStoreRecordings(this, mLastStorageCheck, quota, true);
                return;
            }
            AppUtils.trimMediaStoreRecordings(this, mVideoEventWriteCount, quota, false);
            return;
        }
        String path = SettingsActivity.getSaveDirectory();
        // Motion-detection recordings are kept in an "MD" subfolder of the save directory.
        if (md) {
            path = ListUtils.concat(path, "/MD");
        }
        FileOutput storageFile = new FileOutput(null, new File(path));
        if (md) {
            AppUtils.trimOldRecordings(storageFile, mLastStorageCheck, quota);
            return;
        }
        AppUtils.trimOldRecordings(storageFile, mVideoEventWriteCount, quota);
    }

    /**
     * Safe to call when detection is not running: the pending stop task is always cancelled and
     * status 16 is always broadcast. The detector is released and its recording stopped only when
     * it was running.
     */
    public final void stopMotionDetection() {
        mMotionBusy = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mMotionStopTask);
        }

        if (mMotionDetection.isRunning()) {
            mMotionDetection.release();
            stopRecording(true);
            showMessage(1, this, getString(R.string.motion_detection_off));
        }

        sendStatusUpdate(16, -1);
    }

    /**
     * Builds a key for the attached audio device or pair of devices that does not depend on plug
     * order. Two devices are sorted by vendor id, so vendor 0x0200/product 0x0001 and vendor
     * 0x0100/product 0x0002 always give "0100-0002+0200-0001". With equal vendor ids the second
     * device comes first.
     */
    public final String getDevicePairKey() {
        USBAudio l1 = mUSBAudio, l2 = mUSBAudio2;
        UsbDevice d1 = null, d2 = null;
        if (l1 != null) {
            d1 = l1.getUsbDevice();
        }
        if (l2 != null) {
            d2 = l2.getUsbDevice();
        }
        if (d1 != null && d2 != null) {
            if (d1.getVendorId() < d2.getVendorId()) {
                return String.format("%04X-%04X+%04X-%04X", d1.getVendorId(),d1.getProductId(), d2.getVendorId(),d2.getProductId());
            } else {
                return String.format("%04X-%04X+%04X-%04X", d2.getVendorId(),d2.getProductId(), d1.getVendorId(),d1.getProductId());
            }
        }
        // With a single device, the key is describeDevice of that device; with no devices it is
        // null.
        if (d1 != null) {
            return describeDevice(d1);
        }
        if (d2 != null) {
            return describeDevice(d2);
        }
        return null;
    }

    /**
     * True only with two cameras, a ratio other than 1 and no camera listing sizes for any of the checked formats.
     */
    public final boolean canUseSharedResolution() {
        // With fewer than two cameras, or a ratio of exactly 1, the result is false before any
        // camera is queried.
        if (getCameraCount() >= 2 && mZoomRatio != 1.0f) {
            int[] formats = {UVCCamera.FORMAT_TYPE_FIRST, UVCCamera.FORMAT_TYPE_SECOND, UVCCamera.FORMAT_TYPE_THIRD,
                    UVCCamera.FORMAT_TYPE_FOURTH};
            for (int idx = 0; idx < 4; idx++) {
                int format = formats[idx];
                if (!mLeftCamera.getSupportedSizes(format).isEmpty() || !mRightCamera.getSupportedSizes(format).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing without storage permission. A recording size that is too big only produces a
     * warning and status 25; setup still continues.
     */
    public final void startMotionDetection() {
        if (!checkStoragePermission()) {
            return;
        }

        // Status 29 is broadcast only when projection auto-start is on and no MediaProjection
        // exists yet.
        if (mAutoStartProjection && mMediaProjection == null) {
            sendStatusUpdate(29, -1);
        }

        if (!isRecordingSizeSupported()) {
            showMessage(1, this, getString(R.string.record_error_resolution_too_big));
            sendStatusUpdate(25, -1);
        }

        mMotionBusy = false;

        // If detection is already running, the busy flag stays false and nothing is scheduled.
        // Otherwise the current recording is stopped and mMotionStopTask is posted after 10000 ms;
        // stopMotionDetection cancels it.
        if (!mMotionDetection.isRunning()) {
            mMotionBusy = true;
            sendStatusUpdate(17, -1);
            stopRecording(false);
            if (mHandler != null) {
                mHandler.postDelayed(mMotionStopTask, 10000L);
            }
        }
    }

    /**
     * Key for the camera pair used to look up saved dual resolutions. The lower vendor id comes
     * first, so swapping ports keeps the same key. If either camera is missing, the result is
     * null.
     */
    public final String getCameraPairKey() {
        UVCCamera l1 = mLeftCamera, l2 = mRightCamera;
        UsbDevice d1 = null, d2 = null;
        if (l1 != null) {
            d1 = l1.getUsbDevice();
        }
        if (l2 != null) {
            d2 = l2.getUsbDevice();
        }
        if (d1 != null && d2 != null) {
            if (d1.getVendorId() < d2.getVendorId()) {
                return describeDevice(d1) + "&" + describeDevice(d2);
            } else {
                return describeDevice(d2) + "&" + describeDevice(d1);
            }
        }
        return null;
    }

    /**
     * Sends a free-text message to local listeners under status 37, using the same action (the
     * package name) and status extra as sendStatusUpdate.
     */
    public final void sendMessageBroadcast(String message) {
        final Intent intent = new Intent(getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status", 37);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_msg", message);
        MultiRoleHandler.getInstance(this).sendBroadcast(intent);
    }

    public final boolean hasUsbAudio() {
        // True when either audio slot holds a USB device that is not one of the attached cameras.
        return isAudioOnlyDevice(mUSBAudio) || isAudioOnlyDevice(mUSBAudio2);
    }

    /**
     * Lists audio formats at 48000 Hz or less that both USB audio devices support. With one
     * device, its own formats are collected. With two, the second device's rates are listed first
     * and then kept only where the first device has the same rate and channel count.
     */
    public final ArrayList getCommonAudioFormats() {
        final USBAudio d1 = mUSBAudio;
        final USBAudio d2 = mUSBAudio2;

        ArrayList<FormatHint> common = new ArrayList<>();

        if (d1 == null || d2 == null) {
            if (d1 != null) {
                collectAudioFormats(common, d1.getCachedAudioInfo());
            } else if (d2 != null) {
                collectAudioFormats(common, d2.getCachedAudioInfo());
            }
            return common;
        }

        final AudioProfile[] l1AudioInfo = d1.getCachedAudioInfo();
        final AudioProfile[] l2AudioInfo = d2.getCachedAudioInfo();
        // If either device has no cached profiles, the result is an empty list even though the
        // other device has formats.
        if (l1AudioInfo == null || l2AudioInfo == null) {
            return common;
        }

        for (AudioProfile info : l2AudioInfo) {
            for (int sr : info.sampleRates) {
                if (sr <= 48000) {
                    common.add(new FormatHint(0, sr, info.channels));
                }
            }
        }

        // Example: the second device offers 44100 and 48000 Hz stereo, the first offers 48000 Hz
        // stereo and mono. c2 then holds only 48000 Hz stereo. If nothing matches, the second
        // device's full list is returned instead.
        ArrayList<FormatHint> c2 = new ArrayList<>();
        for (AudioProfile info : l1AudioInfo) {
            for (int sr : info.sampleRates) {
                for (FormatHint size : common) {
                    if (size.sampleRate == sr && size.channels == info.channels && sr <= 48000) {
                        c2.add(new FormatHint(0, sr, info.channels));
                    }
                }
            }
        }

        if (!c2.isEmpty()) {
            return c2;
        }

        return common;
    }

    /**
     * Always broadcasts the status and camera index (-1 for none). For the listed codes it also
     * rebuilds the ongoing notification, unless a restart is pending.
     */
    public final void sendStatusUpdate(int status, int idx) {
        final Intent intent = new Intent(getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status", status);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx", idx);
        MultiRoleHandler.getInstance(this).sendBroadcast(intent);
        switch (status) {
            case 0:
            case 1:
            case 3:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 18:
            case 19:
            case 22:
                if (!mNeedsRestart) {
                    String title = getString(R.string.app_name);
                    String text = getString(R.string.running);

                    // The notification text lists the left and right camera descriptions joined by
                    // " & ". A super camera replaces that text completely.
                    UVCCamera l1 = mLeftCamera;
                    UVCCamera l2 = mRightCamera;
                    SuperCamera sc = mSuperCamera;

                    if (l1 != null) {
                        text = getDeviceDescription(l1.getUsbDevice());
                    }
                    if (l2 != null) {
                        if (!text.isEmpty()) {
                            text += " & ";
                        }
                        text += getDeviceDescription(l2.getUsbDevice());
                    }

                    if (sc != null) {
                        text = getDeviceDescription(sc.getUsbDevice());
                    }

                    final Notification notification = buildNotification(title, text);
                    // Notification failures are ignored so that a status broadcast never throws.
                    try {
                        NotificationHelper notificationHelper = new NotificationHelper(this);
                        notificationHelper.notify(mId, notification);
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
    }

    /**
     * A null device, or one whose UsbDevice is null, is never counted as audio-only. A device that
     * equals either camera's UsbDevice counts as that camera's own microphone.
     */
    public final boolean isAudioOnlyDevice(USBAudio d) {
        UVCCamera l1 = mLeftCamera;
        UVCCamera l2 = mRightCamera;
        if (d != null) {
            UsbDevice d2 = d.getUsbDevice();
            if (d2 == null) {
                return false;
            }
            if (l1 != null && d2.equals(l1.getUsbDevice())) {
                return false;
            }
            if (l2 != null && d2.equals(l2.getUsbDevice())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 0, 1 or 2. mSuperCamera is not counted.
     */
    public final int getCameraCount() {
        return (mLeftCamera == null ? 0 : 1) + (mRightCamera == null ? 0 : 1);
    }

    /**
     * No-op without a server. Audio capture starts and the live size is configured before the
     * server learns the frame size. Statuses 3 and 12 are then broadcast, and audio is stopped
     * again if nothing uses it.
     */
    public final void startStreaming(String path) {
        if (httpServer == null) return;
        startAudioCapture();
        configureLiveSize();
        httpServer.setVideoSize(mWidth, mHeight);
        sendStatusUpdate(3, -1);
        sendStatusUpdate(12, -1);
        stopAudioWhenIdle();
        MessageUtils.show(1, this, path);
    }

    /**
     * The vibration_feedback preference defaults to true, and the call is skipped on devices
     * without a vibrator.
     */
    public final void vibrate(long durationMs) {
        if (mSharedPrefs.getBoolean("vibration_feedback", true)) {
            Vibrator vibrator = (Vibrator) getSystemService("vibrator");
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(durationMs);
            }
        }
    }

    /**
     * Returns the entry whose text matches the given one, the first entry if none matches,
     * or null when the text is empty or the list has no entries.
     */
    public final PresetOption findPreset(String name) {
        // Matching compares each entry's toString with the given text, exactly and
        // case-sensitively.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        ArrayList presets = this.mCameraList2;
        int size = presets.size();
        int idx = 0;
        while (idx < size) {
            Object item = presets.get(idx);
            idx++;
            PresetOption preset = (PresetOption) item;
            if (preset.toString().equals(name)) {
                return preset;
            }
        }
        if (!presets.isEmpty()) {
            return (PresetOption) presets.get(0);
        }
        return null;
    }

    /**
     * Saved resolutions for all devices share one JSON preference, keyed by getCameraPairKey for
     * pairs and describeDevice for single cameras. A missing key, disabled saving or any parse
     * error returns null. Pair entries keep no format type, so 0 is used.
     */
    public final Size getSavedDualResolution() {
        String key = getCameraPairKey();
        if (key != null && mSharedPrefs.getBoolean("save_latest_resolution", true)) {
            String saved = mSharedPrefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1",
                    "");
            try {
                JSONObject all = new JSONObject(saved);
                if (all.has(key)) {
                    JSONObject entry = all.getJSONObject(key);
                    int width = entry.getInt("width");
                    int height = entry.getInt("height");
                    long interval = entry.getLong("interval");
                    return new Size(interval, 0, width, height);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Same store as getSavedDualResolution, but keyed by this camera's describeDevice and also
     * restoring the stored format type.
     */
    public final Size getSavedResolution(UVCCamera camera) {
        String key = describeDevice(camera.getUsbDevice());
        if (key != null && mSharedPrefs.getBoolean("save_latest_resolution", true)) {
            String saved = mSharedPrefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1",
                    "");
            try {
                JSONObject all = new JSONObject(saved);
                if (all.has(key)) {
                    JSONObject entry = all.getJSONObject(key);
                    int width = entry.getInt("width");
                    int height = entry.getInt("height");
                    int type = entry.getInt("type");
                    long interval = entry.getLong("interval");
                    return new Size(interval, type, width, height);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Draws the overlays and starts one or two recorders under a shared timestamp name. True means
     * the main recorder started. On failure, the user sees either a generic error or, when the
     * size is unsupported, the size error plus status 25.
     */
    public final boolean beginRecording(boolean md) {
        int previewHeight = getPreviewHeight();
        int previewWidth = getPreviewWidth();
        if (mLeftCamera != null) {
            drawOverlay(audioSink2, mDeviceName1, previewHeight, previewWidth, 1.0F);
        }
        // && binds tighter than ||, so the right overlay is drawn when only the right camera is
        // attached, or whenever a second recorder exists.
        if (mRightCamera != null && mLeftCamera == null || mRecorder2 != null) {
            drawOverlay(osdRight, mDeviceName2, previewHeight, previewWidth, 1.0F);
        }
        String name = FILE_DATE_FORMAT.format(new Date());
        // With both cameras and a second recorder, each camera is written to its own file, named
        // with the device name or with ".L"/".R" added to the timestamp.
        if (mRecorder2 != null && mRightCamera != null && mLeftCamera != null) {
            // Each camera gets its own file
            startRecording(mRecorder, mUseDeviceName
                            ? StringBuilderUtils.of(name, ".").append(AppUtils.sanitizeFileName(mDeviceName1)).toString()
                            : ListUtils.concat(name, ".L"),
                    md, previewHeight, previewWidth, mWidth, mHeight, null);
            String rightName = mUseDeviceName
                    ? StringBuilderUtils.of(name, ".").append(AppUtils.sanitizeFileName(mDeviceName2)).toString()
                    : ListUtils.concat(name, ".R");
            USBAudio audio = mUSBAudio2;
            CameraRecorder recorder2 = mRecorder2;
            // When a second USB audio device exists, its sample rate and channel count are passed
            // to the second recorder. Otherwise it gets mWidth and mHeight like the first.
            if (audio != null) {
                startRecording(recorder2, rightName, md, previewHeight, previewWidth, audio.getSampleRate(),
                        mUSBAudio2.getChannelCount(), null);
            } else {
                startRecording(recorder2, rightName, md, previewHeight, previewWidth, mWidth, mHeight, null);
            }
        } else {
            // In single-file mode the device name is added only when device naming is on. With
            // both cameras the two names are joined with "." before being cleaned.
            if (mUseDeviceName) {
                if (hasBothCameras()) {
                    name = StringBuilderUtils.of(name, ".")
                            .append(AppUtils.sanitizeFileName(mDeviceName1 + "." + mDeviceName2)).toString();
                } else if (mLeftCamera != null) {
                    name = StringBuilderUtils.of(name, ".").append(AppUtils.sanitizeFileName(mDeviceName1)).toString();
                } else if (mRightCamera != null) {
                    name = StringBuilderUtils.of(name, ".").append(AppUtils.sanitizeFileName(mDeviceName2)).toString();
                }
            }
            int outHeight;
            int outWidth;
            if (hasBothCameras()) {
                // Combined frame: the layout decides which side is doubled
                int layout = ListUtils.ordinal(dualCameraDisplayMode);
                // Layout 0 doubles the height and layout 1 doubles the width; any other layout
                // keeps the preview size. For example, 640x480 becomes 640x960, 1280x480 or
                // 640x480.
                if (layout != 0) {
                    if (layout == 1) {
                        outWidth = previewWidth * 2;
                        outHeight = previewHeight;
                    } else {
                        outHeight = previewHeight;
                        outWidth = previewWidth;
                    }
                } else {
                    outHeight = previewHeight * 2;
                    outWidth = previewWidth;
                }
                drawOverlay(osdDual, mSharedDeviceName, previewHeight, previewWidth, 1.0F);
            } else {
                outWidth = previewWidth;
                outHeight = previewHeight;
            }
            // Note the height-then-width order of the size arguments. Only this path passes an EGL
            // context sized for the output frame.
            startRecording(mRecorder, name, md, outHeight, outWidth, mWidth, mHeight, getEglContext(outHeight, outWidth));
        }
        // Success depends only on the main recorder, so a failed second recorder in dual-file mode
        // is not reported here.
        if (mRecorder.started) {
            return true;
        }
        if (isRecordingSizeSupported()) {
            showMessage(1, this, getString(R.string.record_error));
        } else {
            showMessage(1, this, getString(R.string.record_error_resolution_too_big));
            sendStatusUpdate(25, -1);
        }
        return false;
    }
}
