/*
 * Runs as an Android service that keeps the state for up to two USB UVC cameras, their USB audio
 * inputs, overlay text, and recording and streaming settings. Its static helpers merge size lists,
 * pick companion audio devices, build device labels and reopen a camera at a chosen size.
 * applyCameraSize takes a fixed path: choose a size, stop that camera's pipeline, scale the frame
 * interval, connect a new UVCCamera, select its resolution, reattach audio, then hang format
 * helpers and callbacks on it and start preview. Callback objects made in the constructor hold
 * this instance, with index 0 meaning the primary camera and 1 the secondary.
 */
package com.gallalio.android.usbdualcamera;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.OpenH264.Encoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;
import com.serenegiant.glutils.AbstractRendererHolder;
import com.serenegiant.glutils.RendererHolder;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import unnamed.HevcDecoderHelper;
import unnamed.AppUtils;
import unnamed.AudioCapture;
import unnamed.AudioProfile;
import unnamed.CameraHttpServer;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.CameraServiceTask;
import unnamed.CaptureSession;
import unnamed.CompositeBridge;
import unnamed.DeviceFilter;
import unnamed.DeviceInfo;
import unnamed.DeviceState;
import unnamed.DispatchRunnable;
import unnamed.DocumentPaths;
import unnamed.EglRenderer;
import unnamed.FrameCallback;
import unnamed.FrameSize;
import unnamed.GpsLocationListener;
import unnamed.GrowableByteBuffer;
import unnamed.LevelMeter;
import unnamed.LivePublisher;
import unnamed.LocalBinder;
import unnamed.MultiHolder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.MultiRoleHandler;
import unnamed.CameraEntry;
import unnamed.ProjectionCallback;
import unnamed.RecordStopTask;
import unnamed.CameraTickTask;
import unnamed.RecordingTask;
import unnamed.RtspStartTask;
import unnamed.SaveSnapshotsTask;
import unnamed.ServiceBroadcastReceiver;
import unnamed.ServiceNotifier;
import unnamed.ServiceObserver;
import unnamed.ServiceRunnable;
import unnamed.ShowMessageTask;
import unnamed.SnapshotFile;
import unnamed.SortComparator;
import unnamed.StatusListener;
import unnamed.StringUtils;
import unnamed.SwitchableRunnable;
import unnamed.TaggedHolder;
import unnamed.UsbCameraFrameCallback;
import unnamed.UsbImageListener;
import unnamed.VideoEncoder;
import unnamed.StreamEncoder;
import unnamed.ViewHolderAdapter;
import unnamed.WatermarkOverlay;

/**
 * Most fields are public and mutable, and are read and written both through the static accessors
 * below and by helper objects built with this instance, so a field's value may change outside the
 * methods shown here.
 *
 * The service is also the status callback for the RTMP publishers and a client-status listener, so
 * the stream server and cameras report back through it.
 *
 * Implements the status-callback interfaces itself, so publishers and helpers report straight back
 * to this service.
 */
public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener, Handler.Callback {
    /**
     * Static, so it is shared by every instance; keys come from deviceKey and describeDevice reads
     * the count with a default of 0.
     *
     * Static camera-type table keyed by deviceKey(device); startCameraPipeline reads it with a
     * default of 0 for unknown devices.
     */
    public static final SparseIntArray deviceIdCounts = new SparseIntArray();
    /**
     * Locale.US keeps the digits and separators the same whatever the device locale is; the
     * pattern ends in four S letters, so milliseconds are zero-padded to four digits.
     *
     * Used by beginRecording to name recording files; the pattern sorts names by time and contains
     * no characters that are illegal in file names.
     *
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
    /**
     * Comparator used to order the shared size lists that buildCommonSizes returns.
     *
     * One static comparator shared by every instance, used to order Size lists in
     * selectResolution.
     */
    public static final SortComparator sizeComparator = new SortComparator(8);
    public MultiRoleHandler broadcastManager;
    public MultiRoleHandler encoderConfig;
    public ServiceBroadcastReceiver mBatteryReceiver;
    public HevcDecoderHelper mainWorker;
    public HevcDecoderHelper subWorker;
    public LocationManager locationManager;
    public ArrayList savedClientList;
    public SharedPreferences prefs;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public HandlerThread cameraThread;
    public AudioTrack playbackTrack;
    public Handler cameraHandler;
    /**
     * Holds the list of Size entries from loadSizes rather than frame data; applyCameraSize fills
     * it lazily when it is null, and refreshSizes replaces it.
     */
    public ArrayList frameBuffers;
    public AudioDeviceInfo audioOutputDevice;
    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public Handler handler;
    public ImageReader overlayImageReader;
    /**
     * Holds the TextureView used for the Camera2 overlay; openOverlayCamera casts its referent to
     * TextureView, and a cleared or unset reference sends it down the level-meter branch instead.
     */
    public WeakReference previewViewRef;
    public WeakReference overlayViewRef;
    public Surface previewSurface;
    public Surface overlaySurface;
    public CaptureRequest.Builder captureRequestBuilder;
    public AudioManager audioManager;
    public USBAudio secondAudio;
    public PendingIntent mediaButtonIntent;
    public AudioTrack outputTrack;
    public AudioDeviceInfo audioDeviceSecondary;
    public SimpleDateFormat mDateFormat;
    public ByteBuffer sharedBuffer;
    public ByteBuffer mixBuffer;
    public PowerManager.WakeLock wakeLock;
    /**
     * Created in onCreate with deviceStatusListener; its deviceFilters list is filled before
     * initialize() is called, and onDestroy releases it.
     */
    public CaptureSession deviceManager;
    /**
     * applyCameraSize replaces this and secondaryCamera with newly connected instances and
     * compares by identity to decide which slot it is rebuilding, so both must be non-null before
     * that method runs.
     */
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public CameraHttpServer httpServer;
    // The super camera (Combo various resolutions / concatenated dual-eye)
    public SuperCamera superCamera;
    public CameraRecorder recorder;
    public CameraRecorder encoder;
    public AudioCapture audioMixer;
    public AudioRecord micRecord;
    public EglRenderer eglHelper;
    public Timer recordTimer;
    public AudioRecord mixRecord;
    public WatermarkOverlay fileSaver;
    public AudioRecord audioRecord;
    public MediaProjection mediaProjection;
    public ByteBuffer pixelBuffer;
    public RendererHolder rendererHolder;
    public StaticLayout infoLayout;
    public Future overlayFuture;
    public AudioDeviceInfo audioInputDevice;
    public StaticLayout bottomLayout;
    public Future overlayFuture2;
    public WeakReference leftMeterRef;
    public WeakReference rightMeterRef;
    /**
     * Clamps to at least 1359, so a negative or small hashCode still yields a positive, non-zero
     * id; for example a hashCode of -5 gives 1359.
     *
     * Never below 1359, because Math.max replaces any smaller or negative hashCode with 1359.
     *
     * Notification id passed to NotificationManagerCompat.notify in sendStatusUpdate; it is never below
     * 1359, even when hashCode is smaller or negative.
     *
     * Math.max keeps the id at 1359 or above, so it is never zero; startForeground rejects an id
     * of 0.
     *
     * Never below 1359, so the id given to startForeground is always positive and non-zero even
     * when hashCode() is negative or zero.
     */
    public final int notificationId = Math.max(hashCode(), 1359);
    /**
     * Set once startScreenCapture has built its virtual display, and never cleared in the code
     * shown, so a later startScreenCapture call that finds no renderer reports status 30 instead
     * of starting again.
     *
     * The bypass flags below skip the matching encoder only for a single camera whose mode passes
     * the format check in encodeFrame; with two cameras open, the encoders always run.
     *
     * Flag fields below are mostly loaded from SharedPreferences in onCreate; the defaults here
     * only apply when onCreate returns early or a preference is absent.
     */
    public boolean projectionStarted = false;
    public boolean micEnabled = false;
    public boolean hevcBypass = false;
    public boolean h264Bypass = false;
    public boolean mjpgBypass = false;
    public boolean hardwareDecoder = true;
    /**
     * These 640x480 defaults are overwritten by applyCameraSize with the chosen size, and they are
     * its second choice when no saved dual resolution matches.
     *
     * Default 640x480 until startCameraPipeline stores the requested size; pickPreviewSize
     * measures its candidates against these two values.
     *
     * Start at 640x480 and are overwritten with whatever mode selectResolution finally applies.
     */
    public int previewWidth = 640;
    public int previewHeight = 480;
    /**
     * Starts in MJPEG mode; encodeFrame compares this value against the H.264 and MJPEG fourccs to
     * decide what it must encode itself.
     */
    public int cameraMode = UVCCamera.mjpegFourcc;
    /**
     * Starts at 0; applyCameraSize raises it or divides it by zoomLevel only while the
     * reduce_framerate preference is on, and getMinFrameInterval returns it.
     */
    public long frameInterval = 0L;
    /**
     * Set from the interlaced flag of the camera's current size after a reopen, or directly
     * through setMainHighRate.
     */
    public boolean motionEnabled = false;
    /**
     * Layout code that loadVideoOutputSettings derives from the preference, mapping 0, 1 and 2 to
     * 1, 2 and 3.
     *
     * Less one, it is the layout beginRecording uses to pick how the combined frame of two
     * cameras is sized.
     *
     * Less one, it is the layout mode; isRecordingSizeSupported and configureLiveSize branch
     * on the resulting layout modes 0, 1 and 2.
     */
    public int displayMode = 3;
    public int pipPosition = 3;
    public int pipQuality = 0;
    public int pipSize = 66;
    /**
     * Initial value 16; nothing in the methods shown reads or changes it.
     */
    public int pipPadding = 16;
    // The picture-in-picture rectangle, set by updatePipRect for the frame size at hand.
    public int pipX;
    public int pipY;
    public int pipWidth;
    public int pipHeight;
    /**
     * onBind hands this same binder to every client.
     */
    public final LocalBinder binder = new LocalBinder(this);
    /**
     * Pending SnapshotJob entries; handleFrame removes one per frame, under the list's own
     * monitor.
     *
     * Queued capture requests for the primary output; while either queue is non-empty,
     * hasActiveOutputs reports true.
     *
     * Recording tasks for the left (or only) output; each offer is made while holding the queue's
     * own monitor, the lock any other user of the queue must take too.
     */
    public final LinkedList leftQueue = new LinkedList();
    public final LinkedList pendingEvents = new LinkedList();
    /**
     * Snapshot files collected while leftQueue drains, handed to SaveSnapshotsTask as one batch
     * once the queue is empty.
     */
    public final ArrayList outputFiles = new ArrayList();
    public final ArrayList doneFiles = new ArrayList();
    public final ServiceBroadcastReceiver mediaButtonReceiver = new ServiceBroadcastReceiver(this, 2);
    /**
     * Guards frameBuffer, which loadVideoOutputSettings clears under this lock when the layout
     * changes.
     *
     * Guards sharedBuffer, which both stop methods null out.
     */
    public final Object stateLock = new Object();
    public boolean fourGbLimit = true;
    public boolean loopRecording = false;
    public boolean loopRecordingMotion = false;
    /**
     * Loaded from each_segment_length_video in onCreate and clamped to zero or more;
     * frameRateSecondary does the same with each_segment_length_motion.
     */
    public int frameRateMain = 10;
    public int frameRateSecondary = 10;
    /**
     * Holds space_limit shifted left by 30 bits, so a preference of 2 becomes 2147483648;
     * frameCount holds space_limit_motion scaled the same way.
     */
    public long mVideoEventWriteCount = 0L;
    public long mLastStorageCheck = 0L;
    public boolean exifLocation = false;
    public boolean showDateTime = true;
    public boolean displayBattery = true;
    public boolean displayDevName = false;
    public boolean displayGps = false;
    public boolean mShowSpeed = false;
    public boolean displayCustomText = false;
    /**
     * drawOverlay reads 0 as static custom text, 1 as scrolling toward the left and 2 as scrolling
     * toward the right.
     */
    public int animateMode = 0;
    public String customText = "";
    public final TextPaint textPaint = new TextPaint();
    public boolean showFps = false;
    public boolean addDeviceNameToFilename = false;
    public boolean labelVisible = false;
    /**
     * Names written into overlays and file names; mDeviceName1 belongs to the left camera,
     * mDeviceName2 to the right one and mSharedDeviceName to the combined frame.
     */
    public String camera1Name = "";
    public String camera2Name = "";
    public String pairName = "";
    public String activeKey = "";
    public String statusText = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    /**
     * Filled by startLocationUpdates and shown by drawOverlay when displayGps or
     * displayLocationInfo is set.
     */
    public String gpsStatusText = "";
    public boolean speedUnit = true;
    /**
     * These flags are volatile because they are read and written from different threads, such as
     * the executors below, and each write must be visible to the other threads at once.
     *
     * Set first thing in onDestroy, and volatile so other threads see it promptly.
     */
    public volatile boolean stopping = false;
    /**
     * Read on the audio path and written elsewhere, hence volatile; mixAudio mixes the built-in
     * microphone only while this is true.
     *
     * mixWithUsbAudio and autoStartProjection are only true when enable_mic is on and RECORD_AUDIO is
     * granted; onCreate clears them otherwise.
     */
    public volatile boolean mixWithUsbAudio = true;
    /**
     * Set by mixAudio when starting the microphone recorder fails, so it does not retry on every
     * buffer.
     *
     * Volatile so other threads see the change; releaseCaptureResources clears both flags.
     */
    public volatile boolean closing = false;
    /**
     * Volatile, because other threads may read or write it along with isRestarting; both are
     * checked by isScreenCaptureActive.
     */
    public volatile boolean autoStartProjection = true;
    /**
     * Set when playback capture could not be created; blocks retries in mixAudio until
     * stopOutputRecord clears it.
     */
    public volatile boolean isRestarting = false;
    /**
     * micVolume scales the USB buffer itself, builtInMicMixVolume the microphone samples, and
     * outputMixGain the captured playback samples.
     *
     * Gains passed to nativePcmMixTrack; primaryGain is applied only when mixAudioRecord is null,
     * otherwise the primary block is mixed at 1.0.
     *
     * The three mix volumes start at 1.0 and are replaced only when loadMixVolumeSettings finds an
     * entry for the current device pair.
     */
    public float micVolume = 1.0f;
    public float usbAudioSecondaryMixVolume = 1.0f;
    public float builtInMicMixVolume = 1.0f;
    public float outputMixGain = 1.0f;
    /**
     * Cleared together with overlayCameraRef when the referenced USB device is detached.
     */
    public WeakReference usbDeviceRef = null;
    // The device of the camera last opened into the primary slot (CameraOpenTask).
    public WeakReference primaryDeviceRef = null;
    public WeakReference overlayCameraRef = null;
    /**
     * Bytes from the second audio source waiting to be mixed; onAudioData locks on it and consumes
     * exactly one block length at a time.
     *
     * Shared with the audio path; startRecording locks on it to reset the read and write indexes,
     * so a recording never begins with stale samples.
     */
    public final GrowableByteBuffer mixRingBuffer;
    public int audioBitResolution;
    public int audioSampleRate;
    public int audioChannelCount;
    public int sampleRate;
    public int channelCount;
    /**
     * Used as a divisor for frameInterval in applyCameraSize and passed to UVCCamera.connect; the
     * starting value of 1.0 leaves the interval unchanged.
     *
     * Compared with exactly 1.0f in canUseSharedResolution, so any other value counts as a changed
     * ratio.
     *
     * Volatile zoom value passed to each camera as it connects.
     *
     * A value of 1 or more makes isCameraSupported accept any frame format.
     */
    public volatile float zoomLevel;
    /**
     * Identifies the current view binding; unbindViews does nothing unless it is passed this same
     * id, and then sets it back to 0.
     */
    public int bindingId;
    /**
     * Cleared by unbindViews and required by limitVolume, which caps the volume only while a
     * preview is bound.
     */
    public volatile boolean audioActive;
    public final MotionDetection motionDetector;
    /**
     * True from the moment startMotionDetection begins until mMotionStopTask runs or
     * stopMotionDetection clears it; while true, resolution changes are refused.
     */
    public boolean cameraBusy;
    public boolean keepAwake;
    public boolean recordingInterrupted;
    public final ExecutorService executor;
    public final ExecutorService overlayExecutor;
    public final ExecutorService overlayExecutor2;
    // Overlay states for the combined, left and right frames
    public final FrameCallback osdDual;
    public final FrameCallback osdLeft;
    public final FrameCallback osdRight;
    /**
     * OSD font size in twentieths of a percent of the shorter frame side: 100 is 5 %.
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
    public boolean serverStateSaved;
    public boolean savedServerRunning;
    public boolean savedServerOption;
    public final ServiceBroadcastReceiver locationReceiver;
    public volatile boolean audioPlaybackEnabled;
    /**
     * openOverlayCamera waits on this monitor right after openCamera, so the opening thread blocks
     * until another thread notifies it.
     */
    public final Object cameraLock;
    /**
     * Name of the Camera2 camera to show as an overlay; read from preferences in onCreate and
     * written back with commit() in onDestroy.
     */
    public String cameraOverlayKey;
    public boolean screenCaptureActive;
    public boolean cameraStreaming;
    /**
     * Together with camera2Height, receives the width and height of the Camera2 output size chosen
     * in openOverlayCamera.
     */
    public int cameraWidth;
    public int camera2Height;
    public int overlayWidth;
    public int overlayHeight;
    public final LevelMeter audioLevelMeter;
    public final LevelMeter audioLevelMeterSecondary;
    /**
     * List of CameraEntry entries that findPreset searches by their toString text.
     */
    public final ArrayList cameraFormats;
    public final CompositeBridge frameBuffer;
    /**
     * recordedBytes and maxFileBytes feed the size line of formatElapsedTime; a limit of 0 or
     * Long.MAX_VALUE hides that line.
     *
     * Both counters are set to zero by startRecording each time a recording starts.
     */
    public long recordedBytes;
    public long maxFileBytes;
    public boolean recordingMotion;
    public final CameraServiceTask recordStatusRunnable;
    public final CameraServiceTask rightFrameSink;
    /**
     * Set to 0 whenever the record timer is created or cancelled.
     */
    public int recordSeconds;
    /**
     * Flipped on every formatElapsedTime call while recording is paused, so the PAUSE marker
     * alternates between calls.
     */
    public boolean pauseBlink;
    public final ServiceObserver serviceObserver;
    public final MultiHolder usbAudioCallback;
    public final ViewHolderAdapter audioCallback2;
    /**
     * Guards audioRecord, which mixAudio creates and reads and stopOutputRecord releases.
     *
     * Guards outputAudioRecord, which stopAudioCapture stops but does not release.
     */
    public final Object lock;
    /**
     * Indexed by camera slot 0 and 1, filled by loadFrameSettings.
     *
     * Indexed by camera slot, 0 for primary or super camera and 1 for secondary, and read by
     * saveFrameSettings.
     */
    public final boolean[] flipHorizontal;
    public final boolean[] flipVertical;
    /**
     * drawOverlay sets 30 while custom text is scrolling and 1000 otherwise.
     */
    public long overlayRefreshInterval;
    public final UsbCameraFrameCallback mainStatusSender;
    public final UsbCameraFrameCallback statusSender;
    public final TaggedHolder recordController;
    public final TaggedHolder sinkRegistry;
    public final CameraServiceTask mMotionStopTask;
    public final ServiceNotifier notifier;
    /**
     * Also serves as the lock held while imageReader is closed and nulled in openOverlayCamera.
     */
    public final UsbImageListener previewImageListener;
    public final UsbImageListener overlayImageListener;
    /**
     * Full display size in pixels, stored before startScreenCapture scales the capture size down
     * into overlayWidth and overlayHeight.
     */
    public int screenWidth;
    public int screenHeight;
    public final ProjectionCallback projectionCallback;

    /**
     * Builds every callback and helper object up front with this instance as owner, so they exist
     * before any camera is opened; the indexed ones use 0 for the primary camera and 1 for the
     * secondary.
     */
    public USBCameraService() {
        // The buffer starts empty, with offset and length 0, not shared, and 8192 bytes of backing
        // storage.
        GrowableByteBuffer buffer = new GrowableByteBuffer();
        buffer.offset = 0;
        buffer.length = 0;
        buffer.shared = false;
        buffer.data = new byte[8192];
        mixRingBuffer = buffer;
        audioBitResolution = 0;
        audioSampleRate = 0;
        audioChannelCount = 0;
        sampleRate = 0;
        channelCount = 0;
        zoomLevel = 1.0F;
        bindingId = 0;
        audioActive = false;
        motionDetector = new MotionDetection();
        cameraBusy = false;
        keepAwake = false;
        recordingInterrupted = false;
        // Three separate single-thread executors: tasks on any one of them run strictly in
        // submission order, and work on one never waits behind work on another.
        executor = Executors.newSingleThreadExecutor();
        overlayExecutor = Executors.newSingleThreadExecutor();
        overlayExecutor2 = Executors.newSingleThreadExecutor();
        osdDual = new FrameCallback();
        osdLeft = new FrameCallback();
        osdRight = new FrameCallback();
        osdSize = 100;
        osdPadding = 1;
        osdPosition = 0;
        osdBackgroundColor = 0;
        serverStateSaved = false;
        savedServerRunning = false;
        savedServerOption = false;
        locationReceiver = new ServiceBroadcastReceiver(this, 0);
        audioPlaybackEnabled = true;
        cameraLock = new Object();
        cameraOverlayKey = null;
        screenCaptureActive = false;
        cameraStreaming = false;
        cameraWidth = 0;
        camera2Height = 0;
        overlayWidth = 0;
        overlayHeight = 0;
        audioLevelMeter = new LevelMeter("camera");
        audioLevelMeterSecondary = new LevelMeter("screen");
        cameraFormats = new ArrayList<>();
        // applyCameraSize registers this object as the raw callback of any camera that opens in
        // FRAME_FORMAT_RAW, whether primary or secondary.
        frameBuffer = new CompositeBridge(18, this);
        recordedBytes = 0L;
        maxFileBytes = 0L;
        recordingMotion = false;
        recordStatusRunnable = new CameraServiceTask(this, 13);
        rightFrameSink = new CameraServiceTask(this, 14);
        recordSeconds = 0;
        pauseBlink = false;
        serviceObserver = new ServiceObserver(this);
        usbAudioCallback = new MultiHolder(17, this);
        audioCallback2 = new ViewHolderAdapter(14, this);
        lock = new Object();
        // Two slots each, all starting false.
        flipHorizontal = new boolean[]{false, false};
        flipVertical = new boolean[]{false, false};
        overlayRefreshInterval = 1000L;
        // Index 0 and 1 pair with the primary and secondary cameras: applyCameraSize makes
        // mainStatusSender the primary's frame callback and statusSender the secondary's.
        mainStatusSender = new UsbCameraFrameCallback(this, 0);
        statusSender = new UsbCameraFrameCallback(this, 1);
        // recordController and sinkRegistry become the error callbacks of the primary and
        // secondary camera in applyCameraSize.
        recordController = new TaggedHolder(17, this);
        sinkRegistry = new TaggedHolder(14, this);
        mMotionStopTask = new CameraServiceTask(this, 9);
        notifier = new ServiceNotifier(this);
        previewImageListener = new UsbImageListener(this, 0);
        overlayImageListener = new UsbImageListener(this, 1);
        screenWidth = 0;
        screenHeight = 0;
        projectionCallback = new ProjectionCallback(this);
    }

    /**
     * Like the other one-line static accessors here, this reads or writes a single field of the
     * given service and does nothing more.
     */
    public static int getPreviewWidth(USBCameraService service) {
        return service.previewWidth;
    }

    public static void setPreviewWidth(USBCameraService service, int width) {
        service.previewWidth = width;
    }

    public static int getPreviewHeight(USBCameraService service) {
        return service.previewHeight;
    }

    // Keeps the sizes present in both lists; their frame intervals are merged, de-duplicated by frame rate and sorted.
    public static ArrayList commonSizes(List<Size> list, List<Size> list2) {
        // Each size in list is paired with the first size in list2 of equal width and height, and
        // the result keeps list's order; sizes with no partner are dropped.
        ArrayList arrayList = new ArrayList();
        for (Size size : list) {
            for (Size otherSize : list2) {
                if (size.width == otherSize.width && size.height == otherSize.height) {
                    Size size2 = new Size(size);
                    long[] intervals = size.frameIntervals;
                    long[] otherIntervals;
                    // Intervals are merged only when both sizes have them; otherwise the result
                    // gets an empty array and frameInterval ends up 0.
                    if (intervals != null && (otherIntervals = otherSize.frameIntervals) != null) {
                        ArrayMap<Float, Long> rateMap = new ArrayMap<>(0);
                        for (long interval : intervals) {
                            // The key is the rate in frames per second, found by long division
                            // before the float division; for example an interval of 333333 gives
                            // 10000000000 / 333333 = 30000, then 30.0. Each interval must be
                            // non-zero, or the long division throws ArithmeticException.
                            rateMap.put(10000000000L / interval / 1000.0F, interval);
                        }
                        for (long interval : otherIntervals) {
                            // Both lists write into the same map, so an equal rate from either
                            // list takes up one entry rather than two.
                            rateMap.put(10000000000L / interval / 1000.0F, interval);
                        }
                        java.util.Collection<Long> values = rateMap.values();
                        // The array is sized by the map's entry count, so it holds exactly one
                        // interval per distinct rate.
                        long[] lArr = new long[rateMap.size()];
                        Iterator<Long> iterator = values.iterator();
                        int index = 0;
                        while (iterator.hasNext()) {
                            lArr[index] = (Long) iterator.next();
                            index++;
                        }
                        // Ascending order puts the shortest interval, which is the highest rate,
                        // first.
                        Arrays.sort(lArr);
                        size2.frameIntervals = lArr;
                    } else {
                        size2.frameIntervals = new long[0];
                    }
                    // The merged size counts as fixed-rate only when both inputs are fixed-rate.
                    size2.frameRateFixed = size.frameRateFixed && otherSize.frameRateFixed;
                    long[] jArr = size2.frameIntervals;
                    // Takes the first, shortest interval as the default, or 0 when the array is
                    // empty.
                    size2.frameInterval = jArr.length > 0 ? jArr[0] : 0L;
                    arrayList.add(size2);
                    // Stops after the first match in list2, so duplicate sizes in list2 add
                    // nothing more.
                    break;
                }
            }
        }
        return arrayList;
    }

    public static void setPreviewHeight(USBCameraService service, int height) {
        service.previewHeight = height;
    }

    public static void openAudioInput(USBCameraService service, DeviceState deviceState, boolean enable) {
        service.setupUsbAudio(deviceState, 0, 0, 0, enable);
    }

    // Prefers devices with permission already granted; falls back to all other matching devices.
    public static ArrayList getAudioDevices(USBCameraService service, UsbDevice usbDevice) {
        // The given device itself is never included; the list may come back empty when no other
        // device passes hasAudioInput.
        ArrayList<UsbDevice> devices = new ArrayList<>();
        ArrayList<UsbDevice> allDevices = service.deviceManager.getDeviceList();
        for (UsbDevice usbDevice2 : allDevices) {
            if (!usbDevice.equals(usbDevice2) && hasAudioInput(usbDevice2) && service.deviceManager.hasPermission(usbDevice2)) {
                devices.add(usbDevice2);
            }
        }
        if (devices.isEmpty()) {
            // Entries added in this second pass may still lack permission, since the permission
            // check is dropped here.
            for (UsbDevice usbDevice3 : allDevices) {
                if (!usbDevice.equals(usbDevice3) && hasAudioInput(usbDevice3)) {
                    devices.add(usbDevice3);
                }
            }
        }
        return devices;
    }

    public static long getCurrentInterval(USBCameraService service) {
        return service.frameInterval;
    }

    /**
     * Two null arguments, or just one, count as a match. Otherwise only the text before the first
     * dot is compared: "cam.1" and "cam.2" both reduce to "cam" and match, and "a" matches "a.b".
     */
    public static boolean isSameModel(String str, String str2) {
        if (str == null || str2 == null) {
            return true;
        }
        int indexOf = str.indexOf(".");
        String substring = indexOf >= 0 ? str.substring(0, indexOf) : str;
        int indexOf2 = str2.indexOf(".");
        return substring.equals(indexOf2 >= 0 ? str2.substring(0, indexOf2) : str2);
    }

    // Reopens the given camera with the best available resolution and reattaches its handlers and audio.
    public static void restartCamera(UVCCamera uVCCamera, USBCameraService service) {
        // Loads the size list only on first use; later calls reuse the cached list until
        // refreshSizes replaces it.
        if (service.frameBuffers == null) {
            service.frameBuffers = service.loadSizes();
        }
        ArrayList arrayList = service.frameBuffers;
        Size size;
        // An empty list leaves size null, so the check further down skips all the work and the
        // running camera is left untouched.
        if (arrayList.isEmpty()) {
            size = null;
        } else {
            // The order of choice is the saved dual resolution, then the current preview size,
            // then 640x480, then the last entry; a candidate counts only if the
            // list has an exact match. For example a saved 1280x720 that is missing from the list,
            // with a 640x480 preview that is present, gives 640x480.
            Size savedDualResolution = service.getSavedDualResolution();
            if (savedDualResolution != null) {
                savedDualResolution = findMatchingSize(savedDualResolution.width, savedDualResolution.height, arrayList);
            }
            if (savedDualResolution == null && (savedDualResolution = findMatchingSize(service.previewWidth, service.previewHeight, arrayList)) == null && (savedDualResolution = findMatchingSize(640, 480, arrayList)) == null) {
                savedDualResolution = new Size((Size) arrayList.get(arrayList.size() - 1));
            }
            size = savedDualResolution;
        }
        UsbDevice usbDevice = uVCCamera.getUsbDevice();
        if (usbDevice != null && size != null) {
            String deviceDescription = service.getDeviceDescription(usbDevice);
            FrameSize audioConfig = service.getAudioConfig();
            // These devices are captured now so that, after the reopen, the service can tell
            // whether the remembered audio device is one of the two cameras; the method reads
            // primaryCamera and secondaryCamera without a null check.
            UsbDevice audioDevice = service.usbAudio != null ? service.usbAudio.getUsbDevice() : null;
            UsbDevice secondAudioDevice = service.secondAudio != null ? service.secondAudio.getUsbDevice() : null;
            UsbDevice usbDevice2 = service.primaryCamera.getUsbDevice();
            UsbDevice usbDevice3 = service.secondaryCamera.getUsbDevice();
            boolean isPrimary = uVCCamera == service.primaryCamera;
            int deviceIndex = uVCCamera.deviceIndex;
            if (isPrimary) {
                // The old pipeline for this slot is stopped before a new UVCCamera connects to the
                // same USB device.
                service.stopPrimaryPipeline();
            } else {
                service.stopSecondaryPipeline();
            }
            service.scheduleRefresh();
            service.previewWidth = size.width;
            service.previewHeight = size.height;
            // The preference defaults to true. When the size's default interval is positive and
            // below 1333333, frameInterval becomes the larger of its current value and
            // default/zoom: a default of 333333 at zoom 1.0 with a current value of 0 gives
            // 333333, and at zoom 2.0 gives 166666. Otherwise the current value is simply divided
            // by zoom, so 0 stays 0.
            if (service.prefs.getBoolean("reduce_framerate", true)) {
                long defaultFrameInterval = size.defaultFrameInterval;
                if (defaultFrameInterval < 1333333L && defaultFrameInterval > 0L) {
                    service.frameInterval = Math.max(service.frameInterval, (long) (defaultFrameInterval / service.zoomLevel));
                } else {
                    service.frameInterval = (long) (service.frameInterval / service.zoomLevel);
                }
            }
            // A new instance is always built; the old object is never reconnected, and the same
            // deviceIndex and zoomLevel are passed on.
            UVCCamera camera = new UVCCamera(service);
            try {
                camera.connect(service.deviceManager.getDeviceState(usbDevice), deviceIndex, service.zoomLevel);
                // If no resolution can be applied, the new camera is released and the method
                // returns before either camera field is reassigned.
                if (!service.selectResolution(camera)) {
                    camera.release();
                    service.showMessage(1, service, deviceDescription + ":" + service.getString(R.string.uvc_error_apply_format_and_resolution));
                    return;
                }
                // An unsupported camera only triggers a broadcast and a message; the reopen still
                // goes ahead.
                if (!service.isCameraSupported(camera)) {
                    String str = deviceDescription + ":" + service.getString(R.string.mjpeg_required);
                    service.sendMessageBroadcast(str);
                    service.showMessage(1, service, str);
                }
                // Audio is reattached only when an audio config exists, the slot is empty, a
                // device was remembered and permission is held. The enable flag is false when the
                // primary audio device is one of the two cameras.
                if (audioConfig != null) {
                    if (service.usbAudio == null && audioDevice != null && service.deviceManager.hasPermission(audioDevice)) {
                        boolean enable = !audioDevice.equals(usbDevice2) && !audioDevice.equals(usbDevice3);
                        service.setupUsbAudio(service.deviceManager.getDeviceState(audioDevice), audioConfig.bitDepth, audioConfig.sampleRate, audioConfig.channels, enable);
                    }
                    if (service.secondAudio == null && secondAudioDevice != null && service.deviceManager.hasPermission(secondAudioDevice)) {
                        service.startUsbAudio(service.deviceManager.getDeviceState(secondAudioDevice), audioConfig.bitDepth, audioConfig.sampleRate, audioConfig.channels);
                    }
                }
                if (isPrimary) {
                    service.primaryCamera = camera;
                    // The format decides the helper: H.264 gets a MultiRoleHandler, HEVC
                    // formats get an HevcDecoderHelper, and others get neither.
                    int previewFormat = camera.previewFormat;
                    if (previewFormat == UVCCamera.h264Fourcc) {
                        service.broadcastManager = new MultiRoleHandler(camera, service);
                    } else if (UVCCamera.isHevcFourcc(previewFormat)) {
                        service.mainWorker = new HevcDecoderHelper(camera, service);
                    }
                    camera.setErrorCallback(service.recordController);
                    camera.setFrameCallback(service.mainStatusSender);
                } else {
                    service.secondaryCamera = camera;
                    int previewFormat = camera.previewFormat;
                    if (previewFormat == UVCCamera.h264Fourcc) {
                        service.encoderConfig = new MultiRoleHandler(camera, service);
                    } else if (UVCCamera.isHevcFourcc(previewFormat)) {
                        service.subWorker = new HevcDecoderHelper(camera, service);
                    }
                    camera.setErrorCallback(service.sinkRegistry);
                    camera.setFrameCallback(service.statusSender);
                }
                // An MJPEG camera also feeds its compressed frames to frameBuffer, for either slot.
                if (camera.previewFormat == UVCCamera.mjpegFourcc) {
                    camera.setRawCallback(service.frameBuffer);
                }
                Size currentSize = camera.getCurrentSize();
                if (currentSize != null) {
                    service.motionEnabled = currentSize.interlaced;
                }
                // The task is queued on the camera, and frame settings are loaded, before preview
                // starts.
                camera.submitTask(new SwitchableRunnable(service, camera, 17, false));
                service.loadFrameSettings();
                camera.startPreview();
                // The second argument reports which slot was rebuilt: 0 for primary, 1 for
                // secondary.
                service.sendStatusUpdate(18, isPrimary ? 0 : 1);
            } catch (Exception e) {
                // Any exception during connect or setup lands here: the new camera is released and
                // the replug prompt follows.
                if (service.primaryCamera == camera) service.primaryCamera = null;
                else if (service.secondaryCamera == camera) service.secondaryCamera = null;
                try {
                    camera.release();
                } catch (Exception ignored) {
                    // The replug prompt below is shown whether or not the release succeeded.
                } finally {
                    service.showMessage(1, service, StringUtils.newBuilder(deviceDescription, ":").append(service.getString(R.string.please_replug_the_device)).toString());
                }
            }
        }
    }

    /**
     * Delegates to selectResolution, the same check applyCameraSize uses to give up on a reopen.
     */
    public static boolean applyFormat(UVCCamera uVCCamera, USBCameraService service) {
        return service.selectResolution(uVCCamera);
    }

    /**
     * Passes zeros for rate, channels and encoding, where applyCameraSize passes the values from
     * getAudioConfig.
     */
    public static void attachAudioDevice(USBCameraService service, DeviceState deviceState) {
        service.startUsbAudio(deviceState, 0, 0, 0);
    }

    public static void setPrimaryMultiRoleHandler(USBCameraService service, MultiRoleHandler handler) {
        service.broadcastManager = handler;
    }

    public static void setPrimaryAdViewBase(USBCameraService service, HevcDecoderHelper worker) {
        service.mainWorker = worker;
    }

    public static TaggedHolder getPrimaryErrorCallback(USBCameraService service) {
        return service.recordController;
    }

    // Vendor id, product id and the instance number recorded for that model.
    public static String describeDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return null;
        }
        // For example vendor 0x1234, product 0x5678 and a recorded count of 2 give
        // "1234-5678@0002"; a model never counted shows @0000.
        return String.format("%04X-%04X@%04X", Integer.valueOf(usbDevice.getVendorId()), Integer.valueOf(usbDevice.getProductId()), Integer.valueOf(deviceIdCounts.get(deviceKey(usbDevice), 0)));
    }

    public static String getPrimaryName(USBCameraService service) {
        return service.camera1Name;
    }

    public static void setPrimaryName(USBCameraService service, String str) {
        service.camera1Name = str;
    }

    public static void setSecondaryMultiRoleHandler(USBCameraService service, MultiRoleHandler handler) {
        service.encoderConfig = handler;
    }

    public static void setSecondaryAdViewBase(USBCameraService service, HevcDecoderHelper worker) {
        service.subWorker = worker;
    }

    public static TaggedHolder getSecondaryErrorCallback(USBCameraService service) {
        return service.sinkRegistry;
    }

    public static UsbCameraFrameCallback getSecondaryFrameCallback(USBCameraService service) {
        return service.statusSender;
    }

    public static String getSecondaryName(USBCameraService service) {
        return service.camera2Name;
    }

    public static void setSecondaryName(USBCameraService service, String name) {
        service.camera2Name = name;
    }

    /**
     * Returns a new Size built from the first exact width and height match, or null when the list
     * is empty or has no match.
     */
    public static Size findMatchingSize(int i, int i2, List<Size> list) {
        for (Size size : list) {
            if (size.width == i && size.height == i2) {
                return new Size(size);
            }
        }
        return null;
    }

    public static CompositeBridge getRawCallback(USBCameraService service) {
        return service.frameBuffer;
    }

    public static void setInterlaced(USBCameraService service, boolean z) {
        service.motionEnabled = z;
    }

    /**
     * Queues the same SwitchableRunnable that applyCameraSize submits on a camera just reopened.
     */
    public static void applyCameraSettings(UVCCamera uVCCamera, USBCameraService service) {
        uVCCamera.submitTask(new SwitchableRunnable(service, uVCCamera, 17, false));
    }

    // Suggests a USB 3 port when the device reports a USB 2.x version.
    public static void checkUsb3Speed(USBCameraService service, DeviceState deviceState) {
        try {
            float parseFloat = Float.parseFloat(deviceState.descriptor.usbVersion);
            // Only versions strictly between 2.0 and 3.0 prompt: "2.1" prompts, while "2.0" and
            // "3.0" do not.
            if (parseFloat > 2.0F && parseFloat < 3.0F) {
                service.showMessage(1, service, service.getString(R.string.usb_3_prompt));
            }
        } catch (Exception e) {
            // A missing or unparsable version shows no prompt.
        }
    }

    public static USBAudio getBuiltInAudioInput(USBCameraService service) {
        return service.secondAudio;
    }

    /**
     * Replaces the cached size list that applyCameraSize otherwise loads only once.
     */
    public static void computeCommonSizes(USBCameraService service) {
        service.frameBuffers = service.loadSizes();
    }

    public static boolean isRunningFlag(USBCameraService service) {
        return service.audioActive;
    }

    /**
     * Stops the secondary pipeline, the same step applyCameraSize takes before reopening a
     * non-primary camera.
     */
    public static void stopCapture(USBCameraService service) {
        service.stopSecondaryPipeline();
    }

    /**
     * The vendor id goes in the upper 16 bits and the product id in the lower 16: vendor 0x1234
     * and product 0x5678 give 0x12345678. Because USB ids are 16 bits wide, the two halves never
     * overlap; a vendor id of 0x8000 or more makes the key negative, but it is still distinct.
     */
    public static int deviceKey(UsbDevice usbDevice) {
        int vendor = usbDevice.getVendorId() << 16;
        return usbDevice.getProductId() | vendor;
    }

    /**
     * Returns the sampleRate field.
     */
    public static int getCameraRotation(USBCameraService service) {
        return service.sampleRate;
    }

    /**
     * Stops the primary pipeline, as applyCameraSize does before reopening the primary camera.
     */
    public static void stopScreenCapture(USBCameraService service) {
        service.stopPrimaryPipeline();
    }

    /**
     * Returns the channelCount field.
     */
    public static int getScreenRotation(USBCameraService service) {
        return service.channelCount;
    }

    /**
     * Delegates to updateAudioFormat only.
     */
    public static void updateRotation(USBCameraService service) {
        service.updateAudioFormat();
    }

    public static String getDeviceDisplayName(UsbDevice usbDevice, DeviceState deviceState) {
        String str;
        // The descriptor's product name is preferred when a device state is available; otherwise
        // the platform's product name is used, which can be null.
        if (deviceState != null) {
            str = deviceState.descriptor.productName;
        } else {
            str = usbDevice.getProductName();
        }
        // A null, empty or whitespace-only name falls back to the ids: vendor 0x1234 and product
        // 0x5678 give USB\VID_1234&PID_5678, since the escaped backslash prints as a single one.
        if (TextUtils.isEmpty(str) || str.trim().isEmpty()) {
            return String.format("USB\\VID_%04X&PID_%04X", Integer.valueOf(usbDevice.getVendorId()), Integer.valueOf(usbDevice.getProductId()));
        }
        return str;
    }

    /**
     * Delegates to isCameraSupported; when it is false, applyCameraSize shows the MJPEG-required
     * message but still reopens the camera.
     */
    public static boolean checkMjpeg(UVCCamera uVCCamera, USBCameraService service) {
        return service.isCameraSupported(uVCCamera);
    }

    /*
     * Runs as an Android service that owns the USB video and audio sources and fans their frames and
     * PCM blocks out to preview, motion detection, a streamer and up to two recorders. Static helpers
     * take the service as their first argument and serve as callbacks. onVideoFrame and onAudioData
     * route each block; onAudioData also mixes bytes of a second audio source, held in mixRingBuffer,
     * into the primary block. Status such as fps and text messages goes out as local broadcasts whose
     * action is the package name. Settings come from SharedPreferences, including per-device flip and
     * rotation stored as one JSON string, and background steps are posted through runOnWorker as
     * numbered ServiceRunnable codes.
     */

    /**
     * Adds one profile per sample rate of each capability and drops rates above 48000; for rates
     * {44100, 48000, 96000} two profiles are added. A null array adds nothing.
     */
    public static void collectAudioFormats(ArrayList list, AudioProfile[] capabilities) {
        if (capabilities != null) {
            for (AudioProfile capability : capabilities) {
                for (int i : capability.sampleRates) {
                    if (i <= 48000) {
                        list.add(new FrameSize(capability.bitResolution, i, capability.channels));
                    }
                }
            }
        }
    }

    public static void dispatchStatusText(USBCameraService service, String s) {
        service.sendMessageBroadcast(s);
    }

    public static void setStatusText(USBCameraService service, String s) {
        service.statusText = s;
    }

    /**
     * Channel mask 4 (mono output) is used for one channel and 12 (stereo) otherwise, with
     * encoding 2, 16-bit PCM. The buffer size is the larger of the platform minimum and i, so i
     * acts as a floor. Because play() exceptions are swallowed, the returned track may not be
     * playing.
     */
    public static AudioTrack createAudioTrack(USBCameraService service, USBAudio audio, int i) {
        int i1 = audio.getChannelCount() == 1 ? 4 : 12;
        int rate = audio.getSampleRate();
        int max = Math.max(AudioTrack.getMinBufferSize(rate, i1, 2), i);
        int i2 = Build.VERSION.SDK_INT;
        AudioTrack track = null;
        if (i2 >= 26) {
            AudioTrack track1 = new AudioTrack.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(rate).setChannelMask(i1).build())
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build())
                    .setTransferMode(1).setBufferSizeInBytes(max).setPerformanceMode(1).build();
            // A built track whose state is not STATE_INITIALIZED is released and the legacy
            // constructor is used instead.
            if (track1.getState() != 1) {
                track1.release();
            } else {
                track = track1;
            }
        }
        // fall back to the legacy constructor when the builder is unavailable or failed
        if (track == null) {
            // Stream type 3 is music, and the final 1 selects streaming mode, matching the builder
            // path.
            track = new AudioTrack(3, rate, i1, 2, max, 1);
        }
        try {
            track.play();
        } catch (Exception e) {}
        return track;
    }

    /**
     * Handles one PCM block of i bytes: listeners and the VU meter see it first, then it goes to
     * the recorders and the streamer, mixed with the second source when one exists.
     */
    public static void handleAudioFrame(USBCameraService service, ByteBuffer buffer, int i) {
        ((Buffer) buffer).position(0);
        service.mixAudio(buffer, i);
        VUMeterView view = (VUMeterView) AppUtils.getReferent(service.leftMeterRef);
        // A hidden or collected meter skips the level calculation entirely.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            long currentTimeMillis = System.currentTimeMillis();
            // Limits the meter to one update per 30 ms, however often blocks arrive.
            if (currentTimeMillis - view.frameTime >= 30L) {
                view.frameTime = currentTimeMillis;
                // two levels packed into one long
                long levels = USBAudio.nativePcmCalculateDB(buffer, i, service.channelCount);
                // The high 32 bits give one level and the low 16 bits the other.
                view.setLevels((int) (levels >> 32), (int) (levels & 0xffffL));
            }
        }
        // With no mix source, the block goes unchanged to the recorder, the second recorder and
        // the streamer, in that order.
        if (service.secondAudio == null) {
            if (service.recorder.isAudioRecording()) {
                service.recorder.writeAudio(buffer, i);
            }
            CameraRecorder secondRecorder = service.encoder;
            if (secondRecorder != null && secondRecorder.isAudioRecording()) {
                service.encoder.writeAudio(buffer, i);
            }
            if (service.httpServer.hasAnyClient()) {
                service.httpServer.sendAudioFrame(buffer, i);
                return;
            }
        } else {
            // With a mix source, a direct-encoding recorder gets the primary block before mixing;
            // only a non-direct recorder and the streamer get mixed audio.
            if (service.isDirectEncoding() && service.recorder.isAudioRecording()) {
                service.recorder.writeAudio(buffer, i);
            }
            // Because && binds tighter than ||, this reads as (not direct and recorder accepts) or
            // streamer accepts.
            if (!service.isDirectEncoding() && service.recorder.isAudioRecording() || service.httpServer.hasAnyClient()) {
                Buffer mixBuffer = service.mixBuffer;
                // Reallocated only when missing or smaller than the block, so the direct buffer
                // grows but never shrinks.
                if (mixBuffer == null || mixBuffer.capacity() < i) {
                    service.mixBuffer = ByteBuffer.allocateDirect(i);
                }
                // mix the buffered second audio source into this block
                synchronized (service.mixRingBuffer) {
                    // Mixing needs a full block of i bytes buffered; with less, the primary block
                    // passes on unmixed and the buffered bytes wait.
                    if (service.mixRingBuffer.length >= i) {
                        ((Buffer) service.mixBuffer).position(0);
                        GrowableByteBuffer ringBuffer = service.mixRingBuffer;
                        service.mixBuffer.put(ringBuffer.data, ringBuffer.offset, i);
                        ringBuffer.offset += i;
                        // Once drained, an array that had grown past 8192 bytes is replaced by a
                        // fresh 8192-byte one, so a burst does not pin large memory.
                        if ((ringBuffer.length -= i) == 0 && ringBuffer.data.length > 8192) {
                            ringBuffer.data = new byte[8192];
                            ringBuffer.offset = 0;
                            ringBuffer.shared = false;
                        }
                        // The sample count is i / 2 because samples are 16-bit; a 3840-byte block
                        // mixes 1920 samples into buffer in place.
                        USBAudio.nativePcmMixTrack(buffer, service.mixRecord == null ? service.micVolume : 1.0F,
                                service.mixBuffer, service.usbAudioSecondaryMixVolume, i / 2);
                    }
                }
                // The streamer and the recorder receive the same mixed contents, since mixing
                // modified buffer itself.
                if (service.httpServer.hasAnyClient()) {
                    service.httpServer.sendAudioFrame(buffer, i);
                }
                if (!service.isDirectEncoding() && service.recorder.isAudioRecording()) {
                    service.recorder.writeAudio(buffer, i);
                    return;
                }
            }
        }
    }

    /**
     * Sends status 21 with the camera index, the fps, and a description made of the format name, "
     * HW" or " SW" for compressed frames depending on hardwareDecoding, then the size, such as "
     * 640x480". The format falls back to DEFAULT_FRAME_FORMAT when there is no camera at that
     * index, and the size is always the service's videoWidth and videoHeight.
     */
    public static void broadcastFps(USBCameraService service, int i, float f) {
        int format = UVCCamera.mjpegFourcc;
        UVCCamera camera = service.getCamera(i);
        if (camera != null) {
            format = camera.previewFormat;
        }
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                21);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx",
                i);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps",
                f);
        StringBuilder builder = new StringBuilder().append(UVCCamera.fourccToName(format))
                .append(format == UVCCamera.h264Fourcc ? service.hardwareDecoder ? " HW" : " SW" : "");
        Locale locale = Locale.US;
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps_ex",
                builder.append(" " + service.previewWidth + "x" + service.previewHeight).toString());
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * Captures other apps' playback through the MediaProjection at rate i; i1 of 2 selects stereo
     * input mask 12, anything else mono mask 16. The buffer is at least twice i2. When
     * getMinBufferSize returns -2 (ERROR_BAD_VALUE), null is returned and nothing is created.
     */
    public static AudioRecord createPlaybackCaptureRecord(MediaProjection projection, int i, int i1, int i2) {
        int i3;
        if (i1 == 2) {
            i3 = 12;
        } else {
            i3 = 16;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(i, i3, 2);
        if (minBufferSize != -2) {
            int max = Math.max(minBufferSize, i2 * 2);
            AudioRecord record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(i).setChannelMask(i3).setEncoding(2).build())
                    .setBufferSizeInBytes(max)
                    .setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(projection)
                    .excludeUid(android.os.Process.myUid()).addMatchingUsage(1).addMatchingUsage(14).build()).build();
            // Recording is already started when the record is returned, so callers only read from
            // it.
            record.startRecording();
            return record;
        }
        return null;
    }

    /**
     * True when anything consumes frames: either recorder, the streamer, a queued capture on
     * either output, or enabled motion detection.
     */
    public static boolean hasActiveOutputs(USBCameraService service) {
        if (!service.recorder.isVideoRecording()) {
            CameraRecorder secondRecorder = service.encoder;
            if ((secondRecorder == null || !secondRecorder.isVideoRecording()) && !service.httpServer.needsVideoEncode()
                    && service.leftQueue.isEmpty() && service.pendingEvents.isEmpty()
                    && !service.motionDetector.isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The recording and the queued captures count; the second recorder and its capture queue
     * only with direct encoding, where each camera's frame callback serves its own file.
     */
    public static boolean needsFrameProcessing(USBCameraService service) {
        return service.isBusy() || service.recorder.isVideoRecording() || !service.leftQueue.isEmpty()
                || service.isDirectEncoding() && (service.encoder.isVideoRecording() || !service.pendingEvents.isEmpty());
    }

    /**
     * The preview sink always gets the frame, before any overlay is blended, and motion detection
     * runs when enabled. The encoder path runs only when the streamer is active or, without direct
     * encoding, when recording or captures are queued. That path rewinds, feeds encoderSink,
     * blends overlays in place, renders to an EGL surface and, only without direct encoding,
     * encodes the frame.
     */
    public static void pushFrame(USBCameraService service, ByteBuffer buffer, int i, int i1) {
        service.audioLevelMeter.process(buffer, i, i1);
        MotionDetection motionDetection = service.motionDetector;
        if (motionDetection.isRunning()) {
            motionDetection.submitFrame(buffer, i, i1);
        }
        if (service.httpServer.needsVideoEncode()
                || !service.isDirectEncoding() && (service.recorder.isVideoRecording() || !service.leftQueue.isEmpty())) {
            ((Buffer) buffer).position(0);
            service.audioLevelMeterSecondary.process(buffer, i, i1);
            service.writeFrame(buffer, i, i1, service.osdDual);
            EGLSurface surface = service.encodeFrame(buffer, i, i1);
            if (!service.isDirectEncoding()) {
                service.handleFrame(buffer, surface, i, i1);
                return;
            }
        }
    }

    /**
     * Shows "code/text" plus a hint string. Codes below -255, with bandwidthFactor exactly 1.0 and
     * the enable_yuyv preference on, get the bandwidth hint; otherwise -266 gets the out-of-memory
     * string and other codes the generic one. Since -266 is below -255, it gets the bandwidth hint
     * when those conditions hold.
     */
    public static void reportCameraError(USBCameraService service, int i, String s) {
        if (i < -255 && service.zoomLevel == 1.0F && service.prefs.getBoolean("enable_yuyv", false)) {
            service.showMessage(1, service,
                    i + "/" + s + "\n"
                    + service.getString(com.gallalio.android.usbdualcamera.R.string.uvc_device_error_bandwidth));
            return;
        }
        service.showMessage(1, service,
                new StringBuilder().append(i).append("/").append(s).append("\n")
                .append(service.getString(i == -266 ? com.gallalio.android.usbdualcamera.R.string.uvc_no_mem
                : com.gallalio.android.usbdualcamera.R.string.uvc_device_error)).toString());
    }

    public static void dispatch(USBCameraService service, DispatchRunnable runnable) {
        service.postTask(runnable);
    }

    public static CaptureSession getUsbMonitor(USBCameraService service) {
        return service.deviceManager;
    }

    public static void dispatchRecordProgress(USBCameraService service, int i, int i1, int i2, long l) {
        service.onRecordProgress(i, i1, i2, l, false);
    }

    public static USBAudio getAudioInput(USBCameraService service) {
        return service.usbAudio;
    }

    /**
     * Either camera matching returns true. After that, usbAudio, mixUsbAudio and superCamera are
     * compared in that order, and any match returns true.
     */
    public static boolean isDeviceOpened(USBCameraService service, UsbDevice device) {
        UVCCamera camera1 = service.primaryCamera;
        UVCCamera camera2 = service.secondaryCamera;
        USBAudio audio = service.usbAudio;
        USBAudio audio1 = service.secondAudio;
        SuperCamera superCamera = service.superCamera;
        if (camera1 != null && device.equals(camera1.getUsbDevice()) || camera2 != null && device.equals(camera2.getUsbDevice())) {
            return true;
        }
        if (audio != null && device.equals(audio.getUsbDevice())) {
            return true;
        }
        if (audio1 != null && device.equals(audio1.getUsbDevice())) {
            return true;
        }
        if (superCamera != null) {
            return device.equals(superCamera.getUsbDevice());
        }
        return false;
    }

    public static void setListenerRef(USBCameraService service, WeakReference reference) {
        service.usbDeviceRef = reference;
    }

    public static UVCCamera getPrimaryCamera(USBCameraService service) {
        return service.primaryCamera;
    }

    public static UVCCamera getSecondaryCamera(USBCameraService service) {
        return service.secondaryCamera;
    }

    public static boolean isSpecialCamera(UsbDevice device) {
        // Matches one exact vendor and product id pair.
        return device.getVendorId() == 11491 && device.getProductId() == 14376;
    }

    public static SuperCamera getSuperCamera(USBCameraService service) {
        return service.superCamera;
    }

    // true for a device with an audio-class interface that has an input endpoint
    public static boolean hasAudioInput(UsbDevice device) {
        // Devices that count as non-UVC cameras are rejected first, even when they expose an audio
        // interface.
        if (isSuperCamera(device)) {
            return false;
        }
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface ui = device.getInterface(i);
            if (ui.getInterfaceClass() == 1) {
                int endpointCount = ui.getEndpointCount();
                for (int i1 = 0; i1 < endpointCount; i1++) {
                    // Direction 128 is USB_DIR_IN, meaning device to host.
                    if (ui.getEndpoint(i1).getDirection() == 128) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void clearCachedItems(USBCameraService service) {
        service.frameBuffers = null;
    }

    public static boolean isSuperCamera(UsbDevice device) {
        // True for devices that CaptureSession supports or for the one special vendor and product
        // pair.
        return CaptureSession.isSupported(device) || isSpecialCamera(device);
    }

    // true for a device with a video-class interface (a UVC camera)
    public static boolean isVideoDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    // A device the app can open: a UVC camera, a supported non-UVC camera or a USB audio input.
    public static boolean isAllowedDevice(UsbDevice device) {
        return isVideoDevice(device) || isSuperCamera(device) || hasAudioInput(device);
    }

    /**
     * Sends status 31 carrying the message s and the extra info s1.
     */
    public static void reportError(USBCameraService service, String s, String s1) {
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                31);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_msg",
                s);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_extra_info",
                s1);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * The worker task with code 8 is only posted, so it may run after outputs and then inputs have
     * been released on the calling thread.
     */
    public final void releaseCameras() {
        postTask(new ServiceRunnable(this, 8));
        releaseOutputs();
        releaseInputs();
    }

    // restores per-device flip and rotation settings saved as JSON
    public final void loadFrameSettings() {
        String string = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings",
                "");
        // An empty or missing preference returns without touching the flip arrays, so earlier
        // values remain.
        if (!TextUtils.isEmpty(string)) {
            SuperCamera superCamera = this.superCamera;
            boolean[] flipVertical = this.flipVertical;
            boolean[] flipHorizontal = this.flipHorizontal;
            // With a SuperCamera, only slot 0 and keys ending in _0 are used, and the method
            // returns after applying them.
            if (superCamera != null) {
                String s = describeDevice(superCamera.getUsbDevice());
                if (s != null) {
                    try {
                        JSONObject object = new JSONObject(string);
                        if (object.has(s)) {
                            JSONObject jsonObject = object.getJSONObject(s);
                            flipHorizontal[0] = jsonObject.optBoolean("view_flip_horizontal_0", false);
                            flipVertical[0] = jsonObject.optBoolean("view_flip_vertical_0", false);
                            // The rotation key has no slot suffix, so each device's JSON object
                            // holds a single rotation.
                            int optInt = jsonObject.optInt("view_rotate_type", 0);
                            superCamera.setFrameOutputFlip(flipHorizontal[0], flipVertical[0]);
                            superCamera.setOutputRotate(optInt);
                            return;
                        }
                    } catch (Exception e) {}
                }
            } else {
                // Both slots are reset to unflipped first, so a camera without saved settings, or
                // an empty slot, ends unflipped.
                UVCCamera[] cameras = {primaryCamera, secondaryCamera};
                for (int i = 0; i < 2; i++) {
                    flipHorizontal[i] = false;
                    flipVertical[i] = false;
                    UVCCamera camera = cameras[i];
                    if (camera != null) {
                        String s = describeDevice(camera.getUsbDevice());
                        if (s != null) {
                            try {
                                // The JSON is parsed again for each camera; a parse error silently
                                // skips only that camera.
                                JSONObject object = new JSONObject(string);
                                if (object.has(s)) {
                                    JSONObject jsonObject = object.getJSONObject(s);
                                    flipHorizontal[i] = jsonObject.optBoolean("view_flip_horizontal_" + i, false);
                                    flipVertical[i] = jsonObject.optBoolean("view_flip_vertical_" + i, false);
                                    int optInt = jsonObject.optInt("view_rotate_type", 0);
                                    camera.setFrameOutputFlip(flipHorizontal[i], flipVertical[i]);
                                    camera.setOutputRotate(optInt);
                                    // With two configured cameras, the second call decides whether
                                    // the transform stays enabled.
                                    loadBypassSettings(optInt != 0 || flipHorizontal[i] || flipVertical[i]);
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        }
    }

    public final void scheduleRefresh() {
        // Posts worker task code 12 without waiting for it to run.
        postTask(new ServiceRunnable(this, 12));
    }

    /**
     * On API 28 and above, asks the overlay's handler for a refresh at most every 30 ms while the
     * overlay is not released and is animated. It then blends the I420 overlay and its alpha plane
     * into the frame in place at the overlay position. Finally, while an OSD option is on, it passes
     * the frame to callback with the OSD position and padding.
     */
    public final void writeFrame(ByteBuffer buffer, int i, int i1, FrameCallback callback) {
        ((Buffer) buffer).position(0);
        WatermarkOverlay overlay = this.fileSaver;
        if (Build.VERSION.SDK_INT >= 28) {
            Handler overlayHandler = overlay.overlayHandler;
            if (overlayHandler != null && !overlay.released && overlay.animatedOverlay != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - overlay.createdAt >= 30L) {
                    overlay.createdAt = currentTimeMillis;
                    overlayHandler.post(new DispatchRunnable(7, overlay));
                }
            }
        }
        if (overlay.i420Buffer != null && overlay.alphaBuffer != null) {
            // Both buffers are read again under the overlay's lock, since they can be cleared
            // between the unlocked check and the blend.
            synchronized (overlay) {
                ByteBuffer overlayData = overlay.i420Buffer;
                if (overlayData != null) {
                    ByteBuffer alphaData = overlay.alphaBuffer;
                    if (alphaData != null) {
                        UVCCamera.nativeI420Blend(buffer, i, i1, overlayData, alphaData, overlay.overlayWidth, overlay.overlayHeight,
                                FrameCallback.place(true, overlay.overlayPosition, i, overlay.overlayWidth, overlay.padding * i / 200),
                                FrameCallback.place(false, overlay.overlayPosition, i1, overlay.overlayHeight, overlay.padding * i1 / 200));
                    }
                }
            }
        }
        if (hasOverlayContent()) {
            callback.onFrame(i, i1, osdPosition, osdPadding, buffer);
        }
    }

    public final void applyVideoOutputSettings() {
        int previousOutput = displayMode;
        // Unparsable text falls back to 0; a value outside 0 to 2 leaves videoOutput unchanged.
        // For example, a stored "1" sets 2.
        int i1 = AppUtils.parseIntOrDefault(0, prefs.getString("video_output", "0"));
        if (i1 != 0) {
            if (i1 != 1) {
                if (i1 == 2) {
                    displayMode = 3;
                }
            } else {
                displayMode = 2;
            }
        } else {
            displayMode = 1;
        }
        pipPosition = AppUtils.parseIntOrDefault(3, prefs.getString("pip_position", "3"));
        pipQuality = AppUtils.parseIntOrDefault(0, prefs.getString("pip_quality", "0"));
        pipSize = prefs.getInt("pip_size", 66);
        pipPadding = prefs.getInt("pip_padding", 16);
        // Only a layout change drops frameBuffer, and a change made while previewing also resizes,
        // restarts the renderer and resizes the overlay.
        if (previousOutput != displayMode) {
            synchronized (stateLock) {
                sharedBuffer = null;
            }
            if (hasAnyCamera()) {
                resizeVirtualDisplay(screenWidth, screenHeight);
                updateCaptureRequest();
                fileSaver.updateWatermark(getOutputWidth(), getOutputHeight());
                return;
            }
        }
    }

    /**
     * Places the second camera's picture in a width x height frame: pipSize percent of half the
     * width with the frame's aspect ratio, at pipPosition, with a margin of pipPadding percent of a
     * quarter of the width; even numbers, as I420 needs.
     */
    public final void updatePipRect(int width, int height) {
        pipWidth = (width / 2 * pipSize / 100) & ~1;
        pipHeight = (height * pipWidth / width) & ~1;
        final int pad = width / 4 * pipPadding / 100;
        pipX = FrameCallback.place(true, pipPosition, width, pipWidth, pad);
        pipY = FrameCallback.place(false, pipPosition, height, pipHeight, pad);
    }

    /**
     * The motion detector's messages (MotionHandler hands them on): a motion starts a recording
     * into the motion folder, and what 10, motionTimeout seconds after the last motion, ends it.
     */
    @Override
    public final boolean handleMessage(Message message) {
        if (message.what == MotionDetection.MSG_MOTION_DETECTED && motionDetector.isRunning() && !isRecording()) {
            // mail_smtp_notify: the motion is also told by mail.
            if (startRecording(true) && keepAwake) {
                new SaveSnapshotsTask(this).execute();
            }
        } else if (message.what == 10 && recordingMotion && isRecording()) {
            stopRecording(false);
        }
        return true;
    }

    public final void toggleMotionRecording() {
        // Manual toggling is refused while motion detection is enabled or has triggered; a message
        // is shown instead.
        if (!motionDetector.isRunning() && !cameraBusy) {
            if (isRecording()) {
                stopRecording(false);
                return;
            }
            startRecording(false);
            return;
        }
        showMessage(1, this, getString(com.gallalio.android.usbdualcamera.R.string.record_disabled_by_motion));
    }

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

    /**
     * Reads every overlay and location preference again and rebuilds the derived state, so it can
     * be called repeatedly after settings change. The battery receiver and location updates are
     * switched on or off to match, not just switched on.
     */
    public final void loadSettings() {
        // The auto-start flag comes from the "display_timestamp" key with a default of false.
        showDateTime = prefs.getBoolean("display_timestamp", false);
        displayDevName = prefs.getBoolean("display_dev_name", false);
        displayBattery = prefs.getBoolean("display_battery_info", false);
        // GPS and speed overlays stay off
        // without fine-location permission, whatever the preferences say.
        boolean hasLocationPermission = (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED);

        displayGps = hasLocationPermission && prefs.getBoolean("display_gps_location", false);
        mShowSpeed = hasLocationPermission && prefs.getBoolean("display_speed", false);
        customText = prefs.getString("text_custom", "");
        // The second custom text is shown only if it is enabled and the first custom text is not
        // empty.
        displayCustomText = prefs.getBoolean("show_text_custom", true) && !TextUtils.isEmpty(customText);
        animateMode = AppUtils.parseIntOrDefault(0, prefs.getString("animate_long_text", "0"));

        // Resets the scroll position of all three overlays so that animated text starts again from
        // the start with the new text.
        osdLeft.scrollOffset = 0;
        osdDual.scrollOffset = 0;
        osdRight.scrollOffset = 0;

        if (displayBattery) {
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

        if (displayGps || mShowSpeed) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            String pattern = prefs.getString("custom_dt_format", "yyyy-MM-dd E HH:mm:ss");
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
            final int fontStyle = AppUtils.parseIntOrDefault(Typeface.NORMAL, prefs.getString("font_style", "0"));
            final File customFontFile = VideoOverlayFragment.getCustomFontFile(this);
            Typeface typeface;
            // With no custom font file, the named system font is used. With one, the chain tries
            // the file with the style, then the file alone, then the default font name with the
            // style, and finally Typeface.DEFAULT, so a bad file never leaves typeface unset.
            if (customFontFile == null) {
                try {
                    typeface = Typeface.create(prefs.getString("text_font", VideoOverlayFragment.DEFAULT_FONT), fontStyle);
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

            final int textColor = prefs.getInt("text_color", Color.WHITE);
            osdBackgroundColor = prefs.getInt("background_color", Color.TRANSPARENT);
            osdPadding = prefs.getInt("osd_padding_int", 1);
            osdSize = prefs.getInt("osd_size_int", 100);
            osdPosition = AppUtils.parseIntOrDefault(0, prefs.getString("text_position", "0"));

            textPaint.setTypeface(typeface);
            textPaint.setColor(textColor);
            textPaint.setAntiAlias(true);
        }

        // Drops both cached text layouts so that none built with the old paint or text is left
        // behind.
        bottomLayout = infoLayout = null;
        // speedUnit is true only when the stored "speed_unit" value is "0".
        speedUnit = "0".equals(prefs.getString("speed_unit", "0"));

        // Watermark and location work are done only when a camera is attached. Location updates
        // are removed only if EXIF GPS tagging does not still need them.
        if (hasAnyCamera()) {
            fileSaver.updateWatermark(getOutputWidth(), getOutputHeight());
            if (displayGps || mShowSpeed || exifLocation) {
                startLocationUpdates();
            } else if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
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
        if (hostingCount + httpServer.sessionCount > 1) {
            return this.getString(R.string.more_than_one_client);
        }

        if (isRecording() || motionDetector.isRunning() || cameraBusy) {
            return getString(R.string.cannot_change_size);
        }

        // The resize runs as RtspStartTask with code 7 on the IO executor. get() blocks the caller
        // until it ends, and any failure inside it is swallowed, so the caller still gets an empty
        // string.
        RtspStartTask applyResTask = new RtspStartTask(this, resIdx, 7);
        Future<?> f = executor.submit(applyResTask);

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
        if (isRming || cameraBusy || motionDetector.isRunning()) {
            return getString(R.string.stop_recording);
        }
        if (!(primaryCamera != null && secondaryCamera != null)) {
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
        return httpServer.needsVideoEncode() || motionDetector.isRunning();
    }

    /**
     * Deletes old recordings to keep within a quota of 104857600 minus W0(). The md flag picks the
     * motion-detection set and its counter (mLastStorageCheck) instead of the normal set and
     * mVideoEventWriteCount.
     */
    public final void openRecordingFile(boolean md) {
        final long quota = 104857600L - getFreeSpace();
        final DocumentFile tree = SettingsActivity.getStorageTree(this, md);
        // The tree picked for save_to_sdcard (its "MD" folder for motion) is trimmed in place.
        if (tree != null) {
            AppUtils.trimOldRecordings(tree, md ? mLastStorageCheck : mVideoEventWriteCount, quota);
            return;
        }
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
        String path = SettingsActivity.ensureSaveDir();
        // Motion-detection recordings are kept in an "MD" subfolder of the save directory.
        if (md) {
            path = path + "/MD";
        }
        DocumentFile storageFile = DocumentFile.fromFile(new File(path));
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
        cameraBusy = false;
        if (handler != null) {
            handler.removeCallbacks(mMotionStopTask);
        }

        if (motionDetector.isRunning()) {
            motionDetector.release();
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
        USBAudio l1 = usbAudio, l2 = secondAudio;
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
        if (getCameraCount() >= 2 && zoomLevel != 1.0f) {
            int[] formats = {UVCCamera.mjpegFourcc, UVCCamera.h264Fourcc, UVCCamera.h265Fourcc,
                    UVCCamera.hevcFourcc};
            for (int idx = 0; idx < 4; idx++) {
                int format = formats[idx];
                if (!primaryCamera.getSizesForFormat(format).isEmpty() || !secondaryCamera.getSizesForFormat(format).isEmpty()) {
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
        if (autoStartProjection && mediaProjection == null) {
            sendStatusUpdate(29, -1);
        }

        if (!isRecordingSizeSupported()) {
            showMessage(1, this, getString(R.string.record_error_resolution_too_big));
            sendStatusUpdate(25, -1);
        }

        cameraBusy = false;

        // If detection is already running, the busy flag stays false and nothing is scheduled.
        // Otherwise the current recording is stopped and mMotionStopTask is posted after 10000 ms;
        // stopMotionDetection cancels it.
        if (!motionDetector.isRunning()) {
            cameraBusy = true;
            sendStatusUpdate(17, -1);
            stopRecording(false);
            if (handler != null) {
                handler.postDelayed(mMotionStopTask, 10000L);
            }
        }
    }

    /**
     * Key for the camera pair used to look up saved dual resolutions. The lower vendor id comes
     * first, so swapping ports keeps the same key. If either camera is missing, the result is
     * null.
     */
    public final String getCameraPairKey() {
        UVCCamera l1 = primaryCamera, l2 = secondaryCamera;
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final boolean hasUsbAudio() {
        // True when either audio slot holds a USB device that is not one of the attached cameras.
        return isAudioOnlyDevice(usbAudio) || isAudioOnlyDevice(secondAudio);
    }

    /**
     * Lists audio formats at 48000 Hz or less that both USB audio devices support. With one
     * device, its own formats are collected. With two, the second device's rates are listed first
     * and then kept only where the first device has the same rate and channel count.
     */
    public final ArrayList getCommonAudioFormats() {
        final USBAudio d1 = usbAudio;
        final USBAudio d2 = secondAudio;

        ArrayList<FrameSize> common = new ArrayList<>();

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
                    common.add(new FrameSize(0, sr, info.channels));
                }
            }
        }

        // Example: the second device offers 44100 and 48000 Hz stereo, the first offers 48000 Hz
        // stereo and mono. c2 then holds only 48000 Hz stereo. If nothing matches, the second
        // device's full list is returned instead.
        ArrayList<FrameSize> c2 = new ArrayList<>();
        for (AudioProfile info : l1AudioInfo) {
            for (int sr : info.sampleRates) {
                for (FrameSize size : common) {
                    if (size.sampleRate == sr && size.channels == info.channels && sr <= 48000) {
                        c2.add(new FrameSize(0, sr, info.channels));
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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
                if (!stopping) {
                    String title = getString(R.string.app_name);
                    String text = getString(R.string.running);

                    // The notification text lists the left and right camera descriptions joined by
                    // " & ". A super camera replaces that text completely.
                    UVCCamera l1 = primaryCamera;
                    UVCCamera l2 = secondaryCamera;
                    SuperCamera sc = superCamera;

                    if (l1 != null) {
                        text = getDeviceDescription(l1.getUsbDevice());
                    }
                    if (l2 != null) {
                        if (l1 == null) {
                            text = "";
                        } else if (!text.isEmpty()) {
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
                        NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(this);
                        notificationHelper.notify(notificationId, notification);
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
        UVCCamera l1 = primaryCamera;
        UVCCamera l2 = secondaryCamera;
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
        return (primaryCamera == null ? 0 : 1) + (secondaryCamera == null ? 0 : 1);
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
        httpServer.setAudioFormat(sampleRate, channelCount);
        sendStatusUpdate(3, -1);
        sendStatusUpdate(12, -1);
        stopAudioWhenIdle();
        Toast.makeText(this, path, Toast.LENGTH_LONG).show();
    }

    /**
     * The vibration_feedback preference defaults to true, and the call is skipped on devices
     * without a vibrator.
     */
    public final void vibrate(long durationMs) {
        if (prefs.getBoolean("vibration_feedback", true)) {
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
    public final CameraEntry findCameraByName(String name) {
        // Matching compares each entry's toString with the given text, exactly and
        // case-sensitively.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        ArrayList presets = this.cameraFormats;
        int size = presets.size();
        int idx = 0;
        while (idx < size) {
            Object item = presets.get(idx);
            idx++;
            CameraEntry preset = (CameraEntry) item;
            if (preset.toString().equals(name)) {
                return preset;
            }
        }
        if (!presets.isEmpty()) {
            return (CameraEntry) presets.get(0);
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
        if (key != null && prefs.getBoolean("save_latest_resolution", true)) {
            String saved = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1",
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
        if (key != null && prefs.getBoolean("save_latest_resolution", true)) {
            String saved = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1",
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
    public final boolean startRecorders(boolean md) {
        int previewHeight = getPreviewHeight();
        int previewWidth = getPreviewWidth();
        if (primaryCamera != null) {
            drawOverlay(osdLeft, camera1Name, previewHeight, previewWidth, 1.0F);
        }
        // && binds tighter than ||, so the right overlay is drawn when only the right camera is
        // attached, or whenever a second recorder exists.
        if (secondaryCamera != null && primaryCamera == null || encoder != null) {
            drawOverlay(osdRight, camera2Name, previewHeight, previewWidth, 1.0F);
        }
        String name = FILE_DATE_FORMAT.format(new Date());
        // With both cameras and a second recorder, each camera is written to its own file, named
        // with the device name or with ".L"/".R" added to the timestamp.
        if (encoder != null && secondaryCamera != null && primaryCamera != null) {
            // Each camera gets its own file
            startRecording(recorder, addDeviceNameToFilename
                            ? StringUtils.concatBuilder(name, ".").append(AppUtils.sanitizeFileName(camera1Name)).toString()
                            : name + ".L",
                    md, previewHeight, previewWidth, sampleRate, channelCount, null);
            String rightName = addDeviceNameToFilename
                    ? StringUtils.concatBuilder(name, ".").append(AppUtils.sanitizeFileName(camera2Name)).toString()
                    : name + ".R";
            USBAudio audio = secondAudio;
            CameraRecorder recorder2 = encoder;
            // When a second USB audio device exists, its sample rate and channel count are passed
            // to the second recorder. Otherwise it gets mWidth and mHeight like the first.
            if (audio != null) {
                startRecording(recorder2, rightName, md, previewHeight, previewWidth, audio.getSampleRate(),
                        secondAudio.getChannelCount(), null);
            } else {
                startRecording(recorder2, rightName, md, previewHeight, previewWidth, sampleRate, channelCount, null);
            }
        } else {
            // In single-file mode the device name is added only when device naming is on. With
            // both cameras the two names are joined with "." before being cleaned.
            if (addDeviceNameToFilename) {
                if (hasBothCameras()) {
                    name = StringUtils.concatBuilder(name, ".")
                            .append(AppUtils.sanitizeFileName(camera1Name + "." + camera2Name)).toString();
                } else if (primaryCamera != null) {
                    name = StringUtils.concatBuilder(name, ".").append(AppUtils.sanitizeFileName(camera1Name)).toString();
                } else if (secondaryCamera != null) {
                    name = StringUtils.concatBuilder(name, ".").append(AppUtils.sanitizeFileName(camera2Name)).toString();
                }
            }
            int outHeight;
            int outWidth;
            if (hasBothCameras()) {
                // Combined frame: the layout decides which side is doubled
                int layout = displayMode - 1;
                // Layout 0 doubles the width (previewHeight), layout 1 the height; any other layout
                // keeps the preview size. For example, 640x480 becomes 1280x480, 640x960 or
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
                drawOverlay(osdDual, pairName, previewHeight, previewWidth, 1.0F);
            } else {
                outWidth = previewWidth;
                outHeight = previewHeight;
            }
            // Note the height-then-width order of the size arguments. Only this path passes an EGL
            // context sized for the output frame.
            startRecording(recorder, name, md, outHeight, outWidth, sampleRate, channelCount, getEglContext(outHeight, outWidth));
        }
        // Success depends only on the main recorder, so a failed second recorder in dual-file mode
        // is not reported here.
        if (recorder.recording) {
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

    /*
     * Runs the USB camera pipeline inside a service: one or two UVC cameras or one combined camera,
     * optional USB audio, a local recorder, a second recorder, and a stream server held in httpServer.
     * For each audio buffer, mixAudio adds built-in microphone and playback-capture audio. For each
     * video frame, encodeFrame feeds the H.264, HEVC and AV1 encoders and the MJPEG clients, and
     * returns any EGL surface it rendered. handleFrame can then draw from that surface into the
     * recorder and serve one queued snapshot. The stop methods tear down one side of the pipeline and
     * clear the shared buffers and queues; `lock` guards audioRecord and bufferLock guards
     * sharedBuffer.
     */

    /**
     * Builds a label for the open cameras. A combined camera wins outright; otherwise the primary
     * and secondary descriptions are joined with ", ", e.g. "A, B", or just "B" when only the
     * secondary is open.
     */
    public final String describeCameras() {
        SuperCamera combined = superCamera;
        if (combined != null) {
            return getDeviceDescription(combined.getUsbDevice());
        }

        int idx = 0;
        StringBuilder sb = new StringBuilder(256);
        UVCCamera[] arr = {primaryCamera, secondaryCamera};

        while (true) {
            if (idx >= 2) {
                break;
            }
            UVCCamera cam = arr[idx];
            // A camera whose USB device lookup throws is left out of the label instead of failing
            // it.
            if (cam != null) {
                try {
                    UsbDevice device = cam.getUsbDevice();
                    if (!TextUtils.isEmpty(sb)) {
                        sb.append(", ");
                    }
                    sb.append(getDeviceDescription(device));
                } catch (Exception ignored) {
                }
            }

            ++idx;
        }

        return sb.toString();
    }

    /**
     * Hands the device to the worker executor instead of handling it on the caller's thread.
     */
    public final void scheduleDeviceUpdate(UsbDevice device) {
        postTask(new SwitchableRunnable(this, device, 16, false));
    }

    /**
     * Reports the audio format for whichever USB audio sources are open, or null when there are
     * none. Each branch calls updateAudioFormat before reading sampleRate and channelCount. With
     * two sources the bit resolution is given as 0 instead of either device's value.
     */
    public final FrameSize getAudioConfig() {
        USBAudio audioCam1 = usbAudio;
        USBAudio audioCam2 = secondAudio;
        if (audioCam1 != null && audioCam2 != null) {
            updateAudioFormat();
            return new FrameSize(0, sampleRate, channelCount);
        } else if (audioCam1 != null) {
            updateAudioFormat();
            return new FrameSize(audioCam1.getBitResolution(), sampleRate, channelCount);
        } else if (audioCam2 != null) {
            updateAudioFormat();
            return new FrameSize(audioCam2.getBitResolution(), sampleRate, channelCount);
        } else {
            return null;
        }
    }

    /**
     * Mixes extra sources into buf, a buffer of size bytes from USB audio. The first stage adds
     * the built-in microphone, and the second adds playback captured through MediaProjection. Both
     * stages reuse pixelBuffer as scratch, so the second read overwrites the first only after the
     * first mix is done.
     */
    public final void mixAudio(ByteBuffer buf, int size) {
        float mainGain;
        // Nobody consumes audio: release the mix recorder and pause the output capture
        if (!httpServer.hasAnyClient() && !recorder.isAudioRecording()) {
            CameraRecorder liveEncoder = encoder;
            if (liveEncoder == null || !liveEncoder.isAudioRecording()) {
                AudioRecord mix = mixRecord;
                if (mix != null) {
                    try {
                        mix.stop();
                    } catch (Exception ignored) {
                    } finally {
                        mixRecord.release();
                        mixRecord = null;
                        Log.d("Audio", "stop audioRecordMix !");
                    }
                }

                if (audioRecord != null) {
                    synchronized (lock) {
                        AudioRecord output = audioRecord;
                        // Output capture is only stopped, not released, so it can be restarted
                        // cheaply on the next active buffer.
                        if (output != null && output.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                            audioRecord.stop();
                            Log.d("AudioMix", "stop capture Audio Output");
                        }
                    }
                }
                return;
            }
        }

        USBAudio cam1 = usbAudio;
        USBAudio cam2 = secondAudio;
        // Microphone mixing needs at least one USB audio source, the mic switch on, and no earlier
        // failure.
        if ((cam1 != null || cam2 != null) && mixWithUsbAudio && !closing) {
            if (mixRecord == null) {
                // On the first eligible buffer this only starts the recorder; mixing begins on
                // later calls, once mixRecord is set.
                try {
                    updateAudioFormat();
                    startVoiceRecording(sampleRate, channelCount, size);
                } catch (Exception e) {
                    closing = true;
                    showMessage(1, this, this.getString(R.string.mix_with_usb_audio_failed) + "\n" + e.getLocalizedMessage());
                }
            } else {
                // Grows to twice the requested size, e.g. size 4096 gives capacity 8192, so later
                // buffers up to 8192 bytes reuse it.
                if (pixelBuffer == null || pixelBuffer.capacity() < size) {
                    pixelBuffer = ByteBuffer.allocateDirect(size * 2);
                }

                pixelBuffer.position(0);
                mixRecord.read(pixelBuffer, size);
                // size >> 1 halves the byte count passed to the native mixer, e.g. 4096 bytes
                // gives 1920 + 128 = 2048.
                USBAudio.nativePcmMixTrack(buf, micVolume, pixelBuffer, builtInMicMixVolume, size >> 1);
            }
        }

        // Playback capture needs API level Q or higher and is skipped after a failed attempt until
        // isRestarting is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && autoStartProjection && !isRestarting) {
            synchronized (lock) {
                // A newly created capture is not read on this call; mixing starts with the next
                // buffer.
                if (audioRecord == null) {
                    if (mediaProjection != null) {
                        try {
                            updateAudioFormat();
                            audioRecord = USBCameraService.createPlaybackCaptureRecord(mediaProjection, sampleRate, channelCount, size);
                        } catch (Exception ex) {
                            isRestarting = true;
                            showMessage(1, this, this.getString(R.string.mix_with_output_failed) + "\n" + ex.getLocalizedMessage());
                        }
                    }
                } else {
                    // Restarts capture that the idle branch above stopped.
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.startRecording();
                    }

                    if (pixelBuffer == null || pixelBuffer.capacity() < size) {
                        pixelBuffer = ByteBuffer.allocateDirect(size * 2);
                    }

                    pixelBuffer.position(0);
                    audioRecord.read(pixelBuffer, size);
                    // When the microphone stage already mixed buf with micVolume, buf is passed at
                    // gain 1.0 here, so micVolume is applied once per buffer.
                    if (mixRecord == null) {
                        mainGain = micVolume;
                    } else {
                        mainGain = 1.0f;
                    }

                    USBAudio.nativePcmMixTrack(buf, mainGain, pixelBuffer, outputMixGain, size >> 1);
                }
            }
        }
    }

    /**
     * Feeds one I420 frame to every encoder the stream server needs and returns the EGL surface it
     * rendered, or null. An encoder is started when it is not running and restarted when the frame
     * size differs from the stored defaultWidth and defaultHeight. A restart clears ready and
     * headerSent on every RTMP publisher and resets the FLV writer, so clients get fresh headers.
     * When no video is needed, all encoders are stopped.
     */
    public final EGLSurface encodeFrame(ByteBuffer frameBuffer, int width, int height) {
        EGLSurface surface = null;
        if (httpServer.needsVideoEncode()) {
            // AVC is skipped only when h264Bypass is set, a single camera is open, and that camera
            // runs in H.264 mode.
            if ((!h264Bypass || primaryCamera != null && secondaryCamera != null || cameraMode != UVCCamera.h264Fourcc) && httpServer.needsAvc()) {
                Encoder h264Encoder = httpServer.h264Encoder;
                FlvPublisher flvWriter = httpServer.flvPublisher;
                CopyOnWriteArrayList rtmpClients = httpServer.rtmpPublishers;
                StreamEncoder mediaEncoder = httpServer.avcEncoder;
                if (httpServer.useHwEncoder) {
                    if (!mediaEncoder.isRunning()) {
                        httpServer.configureAvc(width, height);
                        httpServer.defaultWidth = width;
                        httpServer.defaultHeight = height;
                    } else if (httpServer.defaultWidth != width || httpServer.defaultHeight != height) {
                        mediaEncoder.stop();

                        for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) rtmpClients) {
                            client.ready = false;
                            client.headerSent = false;
                        }
                        flvWriter.reset();

                        httpServer.configureAvc(width, height);
                        httpServer.defaultWidth = width;
                        httpServer.defaultHeight = height;
                    }
                } else if (h264Encoder.handle != 0L) {
                    if (httpServer.defaultWidth != width || httpServer.defaultHeight != height) {
                        h264Encoder.close();

                        for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) rtmpClients) {
                            client.ready = false;
                            client.headerSent = false;
                        }
                        flvWriter.reset();

                        httpServer.configureAvc(width, height);
                        httpServer.defaultWidth = width;
                        httpServer.defaultHeight = height;
                    }
                } else {
                    httpServer.configureAvc(width, height);
                    httpServer.defaultWidth = width;
                    httpServer.defaultHeight = height;
                }

                EglRenderer inputSurface;
                // Encoders with an EGL input get the frame rendered once into a shared surface
                if (httpServer.useHwEncoder && (inputSurface = httpServer.avcEncoder.renderer) != null && inputSurface.usesEs3Context) {
                    if (eglHelper != null) {
                        surface = eglHelper.renderToSurface(frameBuffer, width, height);
                        if (httpServer.useHwEncoder) {
                            httpServer.avcEncoder.encodeFromSurface(surface, width, height);
                        }

                        // With no FLV clients the FLV writer is reset after every encode, so it
                        // never holds data.
                        if (httpServer.flvClients.isEmpty()) {
                            httpServer.flvPublisher.reset();
                        }
                    }
                } else {
                    Encoder softEncoder = httpServer.h264Encoder;
                    // Rewinds the buffer because an earlier consumer may have moved its position.
                    frameBuffer.position(0);
                    if (httpServer.useHwEncoder) {
                        httpServer.avcEncoder.encode(frameBuffer, width, height);
                    } else {
                        ByteBuffer encodedData = softEncoder.encodeI420(frameBuffer, 0, 0);
                        if (encodedData != null) {
                            boolean keyFrame = softEncoder.isLastFrameKeyFrame();
                            ByteBuffer spsPpsHeader = null;
                            // SPS/PPS is attached only to key frames; otherwise a null header with
                            // length 0 is sent.
                            if (keyFrame) {
                                spsPpsHeader = softEncoder.getSpsPps();
                            }

                            httpServer.sendH264Frame(encodedData, encodedData.remaining(), spsPpsHeader, spsPpsHeader == null ? 0 : spsPpsHeader.remaining(), keyFrame, width, height, RTMPPublisher.nativeMicroTime());
                        }
                    }

                    if (httpServer.flvClients.isEmpty()) {
                        httpServer.flvPublisher.reset();
                    }
                }
            }

            // HEVC is skipped only when hevcBypass is set, a single camera is open, and its mode
            // is HEVC (the camera's stream is recorded as it is).
            if ((!hevcBypass || primaryCamera != null && secondaryCamera != null || !UVCCamera.isHevcFourcc(cameraMode)) && httpServer.needsHevc()) {
                StreamEncoder hevcEncoder = httpServer.hevcEncoder;
                if (!hevcEncoder.isRunning()) {
                    httpServer.configureHevc(width, height);
                    httpServer.defaultWidth = width;
                    httpServer.defaultHeight = height;
                } else if (httpServer.defaultWidth != width || httpServer.defaultHeight != height) {
                    hevcEncoder.stop();

                    for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) httpServer.rtmpPublishers) {
                        client.ready = false;
                        client.headerSent = false;
                    }
                    httpServer.flvPublisher.reset();

                    httpServer.configureHevc(width, height);
                    httpServer.defaultWidth = width;
                    httpServer.defaultHeight = height;
                }

                EglRenderer inputSurface = httpServer.hevcEncoder.renderer;
                if (inputSurface != null && inputSurface.usesEs3Context) {
                    if (eglHelper != null) {
                        if (surface == null) {
                            surface = eglHelper.renderToSurface(frameBuffer, width, height);
                        }

                        httpServer.hevcEncoder.encodeFromSurface(surface, width, height);
                        if (httpServer.flvClients.isEmpty()) {
                            httpServer.flvPublisher.reset();
                        }
                    }
                } else {
                    frameBuffer.position(0);
                    httpServer.hevcEncoder.encode(frameBuffer, width, height);
                    if (httpServer.flvClients.isEmpty()) {
                        httpServer.flvPublisher.reset();
                    }
                }
            }

            // AV1 has no bypass check and runs whenever the stream server asks for it.
            if (httpServer.needsAv1()) {
                StreamEncoder av1Encoder = httpServer.av1Encoder;
                if (!av1Encoder.isRunning()) {
                    httpServer.configureAv1(width, height);
                    httpServer.defaultWidth = width;
                    httpServer.defaultHeight = height;
                } else if (httpServer.defaultWidth != width || httpServer.defaultHeight != height) {
                    av1Encoder.stop();

                    for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) httpServer.rtmpPublishers) {
                        client.ready = false;
                        client.headerSent = false;
                    }
                    httpServer.flvPublisher.reset();

                    httpServer.configureAv1(width, height);
                    httpServer.defaultWidth = width;
                    httpServer.defaultHeight = height;
                }

                EglRenderer inputSurface = httpServer.av1Encoder.renderer;
                if (inputSurface != null && inputSurface.usesEs3Context) {
                    if (eglHelper != null) {
                        if (surface == null) {
                            surface = eglHelper.renderToSurface(frameBuffer, width, height);
                        }

                        httpServer.av1Encoder.encodeFromSurface(surface, width, height);
                        if (httpServer.flvClients.isEmpty()) {
                            httpServer.flvPublisher.reset();
                        }
                    }
                } else {
                    frameBuffer.position(0);
                    httpServer.av1Encoder.encode(frameBuffer, width, height);
                    if (httpServer.flvClients.isEmpty()) {
                        httpServer.flvPublisher.reset();
                    }
                }
            }

            // MJPEG clients are served when a camera is present, motion detection is on, or the
            // camera is not in MJPEG mode.
            if ((!isCameraMissing() || motionEnabled || cameraMode != UVCCamera.mjpegFourcc) && httpServer.hasMjpegClients()) {
                frameBuffer.position(0);
                // While stopRequested is set, new frames are dropped instead of queued, so at most
                // one JPEG conversion is handed to the I/O executor at a time.
                if (!httpServer.stopping) {
                    httpServer.stopping = true;

                    // Output is sized at two bytes per pixel, e.g. 1280x720 gives 1,843,200 bytes,
                    // and the buffer only grows. JPEG quality is 75.
                    int maxJpegSize = width * height * 2;
                    if (httpServer.spareBuffer == null || httpServer.spareBuffer.capacity() < maxJpegSize) {
                        httpServer.spareBuffer = ByteBuffer.allocateDirect(maxJpegSize);
                    }

                    httpServer.connectivityEventCount = UVCCamera.nativeI420ToJpeg(frameBuffer, httpServer.spareBuffer, width, height, 75);
                    httpServer.ioExecutor.execute(httpServer.refreshTask);
                }
            }

            return surface;
        }

        httpServer.stopAvcEncoders();
        httpServer.stopHevcEncoder();
        StreamEncoder av1Encoder = httpServer.av1Encoder;
        if (av1Encoder.isRunning()) {
            av1Encoder.stop();
        }

        return null;
    }

    /**
     * Looks up registry data for a USB device; returns null for a null device, a missing entry, or
     * a failed lookup.
     */
    public final DeviceInfo findDeviceInfo(UsbDevice device) {
        if (device != null) {
            try {
                return (DeviceInfo) deviceManager.deviceMap.get(device);
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Sends a processed frame to the recorder and serves one queued snapshot. surface is the EGL
     * surface from encodeFrame, or null when nothing was rendered.
     */
    public final void handleFrame(ByteBuffer frameBuffer, EGLSurface surface, int width, int height) {
        CameraRecorder recorder2;
        if (recorder.isVideoRecording()) {
            recorder2 = recorder;
            EglRenderer eglWindow = recorder2.videoEncoder.eglWindow;
            // Recorder encoders with an ES3 EGL window draw straight from the rendered surface;
            // otherwise the raw buffer is written.
            if (eglWindow != null && eglWindow.usesEs3Context && surface != null) {
                recorder2.drawVideoFrame(surface, width, height);
            } else {
                recorder2.writeVideoFrame(frameBuffer, width, height);
            }
        }

        // The unsynchronized isEmpty check is a fast path that skips the lock when no snapshot is
        // pending; only one job is processed per frame.
        if (!leftQueue.isEmpty()) {
            synchronized (leftQueue) {
                if (leftQueue.isEmpty()) {
                    return;
                }
                RecordingTask snapshot = (RecordingTask) leftQueue.remove();
                if (snapshot.process(frameBuffer, width, height)) {
                    // Files are collected only while labelVisible is true and the job was not
                    // skipped. The batch is saved asynchronously once the last queued job has been
                    // processed.
                    if (labelVisible && !snapshot.skipped) {
                        if (snapshot.destination != null) {
                            SnapshotFile item = new SnapshotFile(getApplicationContext(), snapshot.destination, snapshot.fileName);
                            outputFiles.add(item);
                        }

                        if (leftQueue.isEmpty()) {
                            SnapshotFile[] array = new SnapshotFile[outputFiles.size()];
                            outputFiles.toArray(array);
                            outputFiles.clear();
                            (new SaveSnapshotsTask(USBCameraService.this)).execute(array);
                        }
                    }
                } else {
                    showMessage(0, this, this.getString(R.string.snapshot_error));
                }
            }
        }

    }

    /**
     * Creates the shared EGL helper on first use unless the hw_use_legacy_api preference is set.
     * If creation fails, the helper stays null, null is returned, and the next call tries again.
     */
    public final EGLContext getEglContext(int width, int height) {
        if (eglHelper == null && !prefs.getBoolean("hw_use_legacy_api", false)) {
            try {
                eglHelper = new EglRenderer(null, null, width, height);
            } catch (Exception ignored) {
            }
        }

        return eglHelper != null ? eglHelper.eglContext : null;
    }

    /**
     * Stops and always releases playback capture, then clears isRestarting so mixAudio may create
     * it again.
     */
    public final void stopOutputRecord() {
        if (audioRecord != null) {
            synchronized (lock) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                } finally {
                    audioRecord.release();
                    audioRecord = null;
                }
            }

            isRestarting = false;
        }
    }

    /**
     * Returns -1 when the camera is busy, storage writes are neither granted nor covered by
     * targeting Android 10 or later, or the recording size is unsupported. Otherwise it returns 1
     * while the motion detector runs and 0 when it does not.
     */
    public final int getRecordMode() {
        boolean writeMode = false;
        if (!cameraBusy && (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED || AppUtils.targetsAndroid10OrLater(this)) && isRecordingSizeSupported()) {
            if (motionDetector.isRunning()) {
                writeMode = true;
            }
            return writeMode ? 1 : 0;
        } else {
            return -1;
        }
    }

    /**
     * Keeps the track's preferred output device before releasing it, so the choice outlives the
     * track.
     */
    public final void stopPlaybackTrack() {
        if (playbackTrack != null) {
            audioOutputDevice = playbackTrack.getPreferredDevice();

            try {
                playbackTrack.stop();
            } catch (Exception ignored) {
            } finally {
                playbackTrack.release();
                playbackTrack = null;
            }
        }
    }

    /**
     * When isCameraBusy() is false the stored dimensions are swapped, e.g. 640x480 is reported as
     * 480 wide and 640 high; getPreviewHeight mirrors this.
     */
    public final int getPreviewWidth() {
        return isCameraBusy() ? previewWidth : previewHeight;
    }

    public final void stopOutputPlayback() {
        if (outputTrack != null) {
            audioDeviceSecondary = outputTrack.getPreferredDevice();

            try {
                outputTrack.stop();
            } catch (Exception ignored) {
            } finally {
                outputTrack.release();
                outputTrack = null;
            }
        }
    }

    /**
     * Returns the output rotation of the primary camera, else the secondary, else the combined
     * camera, else 0.
     */
    public final int getCameraFormat() {
        UVCCamera cameraMain = primaryCamera;
        UVCCamera cameraSub = secondaryCamera;
        SuperCamera combo = superCamera;
        if (cameraMain != null) {
            return cameraMain.outputRotation;
        } else if (cameraSub != null) {
            return cameraSub.outputRotation;
        } else if (combo != null) {
            return combo.outputRotate;
        }

        return 0;
    }

    public final int getPreviewHeight() {
        return isCameraBusy() ? previewHeight : previewWidth;
    }

    /**
     * Tears down the primary camera or the combined camera. The stored reference is nulled before
     * the device is stopped, so later callers see it gone. Pending snapshots and queued files are
     * dropped.
     */
    public final void stopPrimaryPipeline() {
        runOnMainThread(new CameraServiceTask(this, 6));

        // With no secondary camera left, this is the last camera, so USB audio is closed and the
        // wake lock released.
        if (secondaryCamera == null) {
            if (usbAudio != null) {
                closeDevice(usbAudio.getUsbDevice());
            }
            runOnMainThread(new ServiceRunnable(this, 0));
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        UVCCamera cameraMain;
        if ((cameraMain = primaryCamera) != null) {
            primaryCamera = null;
            closeDevice(cameraMain.getUsbDevice());
            cameraMain.stopPreview();

            try {
                cameraMain.release();
            } catch (Exception ignored) {
            }
        }

        // A combined camera counts as the last camera, so it closes USB audio and releases the
        // wake lock itself.
        SuperCamera combo;
        if ((combo = superCamera) != null) {
            superCamera = null;
            combo.stopPreview();
            try {
                combo.release();
            } catch (Exception ignored) {
            }
            if (usbAudio != null) {
                closeDevice(usbAudio.getUsbDevice());
            }
            runOnMainThread(new ServiceRunnable(this, 0));
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (broadcastManager != null) {
            broadcastManager.destroyDecoder();
        }
        broadcastManager = null;
        if (mainWorker != null) {
            mainWorker.close();
        }
        mainWorker = null;
        // sharedBuffer is cleared under bufferLock so a concurrent holder of the lock never sees
        // it mid-update.
        synchronized (stateLock) {
            sharedBuffer = null;
        }
        frameBuffers = null;
        osdDual.reset();
        osdLeft.reset();
        // The second argument, 0 here and 1 in stopSecondaryPipeline, tells the two status updates
        // apart.
        sendStatusUpdate(19, 0);

        synchronized (leftQueue) {
            leftQueue.clear();
        }
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
        outputFiles.clear();
        doneFiles.clear();
    }

    /**
     * Mirror of stopPrimaryPipeline for the secondary camera. It releases USB audio and the wake
     * lock only when no primary camera remains, resets the secondary frame counter, and has no
     * combined-camera branch.
     */
    public final void stopSecondaryPipeline() {
        runOnMainThread(new CameraServiceTask(this, 7));

        if (primaryCamera == null) {
            if (usbAudio != null) {
                closeDevice(usbAudio.getUsbDevice());
            }
            runOnMainThread(new ServiceRunnable(this, 0));
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        UVCCamera cam2;
        if ((cam2 = secondaryCamera) != null) {
            secondaryCamera = null;
            closeDevice(cam2.getUsbDevice());
            cam2.stopPreview();

            try {
                cam2.release();
            } catch (Exception ignored) {
            }
        }

        if (encoderConfig != null) {
            encoderConfig.destroyDecoder();
        }

        encoderConfig = null;
        if (subWorker != null) {
            subWorker.close();
        }

        subWorker = null;
        synchronized (stateLock) {
            sharedBuffer = null;
        }

        frameBuffers = null;
        osdDual.reset();
        osdRight.reset();
        sendStatusUpdate(19, 1);

        synchronized (leftQueue) {
            leftQueue.clear();
        }
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
        outputFiles.clear();
        doneFiles.clear();
    }

    /*
     * Holds the state for one or two USB UVC cameras, USB audio inputs, screen capture, recording and
     * live streaming inside an Android Service, and coordinates how they start and stop.
     * startCameraPipeline connects the cameras in a chosen order, fills the primaryCamera slot before
     * the secondaryCamera slot, wires per-slot callbacks and audio, then starts preview.
     * buildCommonSizes and pickPreviewSize choose resolutions, and updatePreviewSize rebuilds the
     * overlay chain from virtual display to renderer to ImageReader. applyCaptureRequest pushes format
     * changes to the streaming server and its publishers, and handleDeviceDetached and
     * releaseCaptureResources tear state down. All fields are public and are read and written directly
     * by these methods and the helper objects built with this service.
     */

    /**
     * Builds the on-screen timer from recordSeconds, with a status marker and an optional second
     * line of recorded size against the limit.
     */
    public final String formatElapsedTime() {
        final StringBuilder sb2 = new StringBuilder(64);
        final int elapsedSeconds = this.recordSeconds;
        int hours;
        int minutes;
        int seconds;
        // Both branches give the same split; for example 3725 s gives 1 h, remainder 125, so 2 min
        // 5 s and "01:02:05", and 125 s gives "00:02:05". Hours above 99 print with more digits.
        if (elapsedSeconds >= 3600) {
            hours = elapsedSeconds / 3600;
            final int over = elapsedSeconds % 3600;
            if (over != 0) {
                if (over >= 60) {
                    minutes = over / 60;
                    seconds = over % 60;
                } else {
                    minutes = 0;
                    seconds = over;
                }
            } else {
                minutes = 0;
                seconds = over;
            }
        } else {
            hours = 0;
            minutes = elapsedSeconds / 60;
            seconds = elapsedSeconds % 60;
        }
        sb2.append(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
        if (this.isRecordingPaused()) {
            // Blink the pause marker on every call
            final boolean shown = this.pauseBlink;
            this.pauseBlink = !shown;
            sb2.append(!shown ? " PAUSE" : "");
        } else if (this.recordSeconds % 2 == 0) {
            sb2.append(" REC");
        } else {
            sb2.append("");
        }
        // The size line needs both bytes already written and a finite positive limit;
        // Long.MAX_VALUE is the value getAvailableStorageBytes reports when free space is unknown.
        if (this.recordedBytes > 0L) {
            final long limit = this.maxFileBytes;
            if (limit > 0L && limit < Long.MAX_VALUE) {
                sb2.append(System.lineSeparator());
                sb2.append(Formatter.formatShortFileSize(this, this.recordedBytes));
                sb2.append(" / ");
                sb2.append(Formatter.formatShortFileSize(this, this.maxFileBytes));
            }
        }
        return sb2.toString();
    }

    /**
     * Stops screen capture and everything tied to it, then resets the capture flags and schedules
     * a refresh.
     */
    public final void releaseCaptureResources() {
        final MediaProjection projection = this.mediaProjection;
        if (projection != null) {
            // The callback is removed before stop() so stopping the projection does not call back
            // into projectionCallback during this teardown.
            projection.unregisterCallback(this.projectionCallback);
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        this.startProjection(null, 0);
        this.closing = false;
        this.isRestarting = false;
        this.screenCaptureActive = false;
        // GPS updates are only needed during capture, so the listener is removed here.
        final LocationManager lm = this.locationManager;
        if (lm != null) {
            lm.removeUpdates(this.locationListener);
        }
        this.releaseScreenCapture();
        this.stopOutputRecord();
        this.stopAudioCapture();
        this.scheduleRefresh();
    }

    /**
     * Detaches the overlay surface from the renderer, then releases it; calling again does nothing
     * because the field is nulled.
     */
    public final void releaseOverlaySurface() {
        final Surface surface = this.overlaySurface;
        if (surface != null) {
            if (this.rendererHolder != null) {
                // The renderer identifies surfaces by an int key, here the surface's hashCode; the
                // surface is removed before release so the renderer never draws into a released
                // surface.
                this.rendererHolder.removeSurface(surface.hashCode());
            }
            this.overlaySurface.release();
            this.overlaySurface = null;
        }
    }

    /**
     * Returns free bytes where recordings are saved, or Long.MAX_VALUE when the directory is
     * missing or the query throws, which callers treat as no limit.
     */
    public final long getFreeSpace() {
        try {
            // Apps targeting Android 10 or later measure the app-specific external files
            // directory; older targets measure the save directory from SettingsActivity.
            if (AppUtils.targetsAndroid10OrLater(this)) {
                final File externalFilesDir = this.getExternalFilesDir(null);
                if (externalFilesDir == null) {
                    return Long.MAX_VALUE;
                }
                return new StatFs(externalFilesDir.getAbsolutePath()).getAvailableBytes();
            }
            return new StatFs(SettingsActivity.ensureSaveDir()).getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return Long.MAX_VALUE;
        }
    }

    /**
     * Cleans up after a USB device is unplugged; a null device is ignored.
     * Synchronized: onDestroy's releaseInputs and the executor's pipeline teardown close the USB
     * audio devices at the same time, and each must find the field the other cleared.
     */
    public final synchronized void closeDevice(final UsbDevice device) {
        if (device != null) {
            boolean needsReset = false;
            final USBAudio firstAudio = this.usbAudio;
            if (firstAudio != null && device.equals(firstAudio.getUsbDevice())) {
                // The field is cleared before stopping and releasing, so later reads of usbAudio
                // see null rather than a device being released.
                final USBAudio stoppedAudio = this.usbAudio;
                this.usbAudio = null;
                stoppedAudio.stopCapture();
                stoppedAudio.release();
                this.stopPlaybackTrack();
                needsReset = true;
            }
            final USBAudio otherAudio = this.secondAudio;
            if (otherAudio != null && device.equals(otherAudio.getUsbDevice())) {
                final USBAudio stoppedAudio = this.secondAudio;
                this.secondAudio = null;
                stoppedAudio.stopCapture();
                stoppedAudio.release();
                this.stopOutputPlayback();
                needsReset = true;
            }
            // The mixing AudioRecord is released only when one of the USB audio inputs went away;
            // release runs in finally so it happens even if stop() throws on an unstarted
            // recorder.
            if (needsReset) {
                final AudioRecord record = this.mixRecord;
                if (record != null) {
                    try {
                        record.stop();
                    } catch (Exception ignored) {
                    } finally {
                        this.mixRecord.release();
                        this.mixRecord = null;
                        Log.d("Audio", "stop audioRecordMix !");
                    }
                }
            }
            // The overlay references are cleared only when they point at the detached device.
            final UsbDevice referencedDevice = (UsbDevice) AppUtils.getReferent(this.usbDeviceRef);
            if (referencedDevice != null && referencedDevice.equals(device)) {
                this.usbDeviceRef = null;
                this.overlayCameraRef = null;
            }
            // Both level meters are zeroed on every detach, whether or not the device carried
            // audio.
            final VUMeterView leftMeter = (VUMeterView) AppUtils.getReferent(this.leftMeterRef);
            if (leftMeter != null) {
                leftMeter.setLevels(0, 0);
            }
            final VUMeterView rightMeter = (VUMeterView) AppUtils.getReferent(this.rightMeterRef);
            if (rightMeter != null) {
                rightMeter.setLevels(0, 0);
            }
        }
    }

    /**
     * Picks a capture size in five passes: an exact third or half of the preview size; then a size
     * at least a third as large with the same aspect ratio within 1%; then within 10%; then the
     * exact preview size; then any size at least a third as large; null if none fits.
     */
    public final android.util.Size selectPreviewSize(final List sizes) {
        int targetWidth = this.previewWidth;
        final int halfWidth = targetWidth / 2;
        int targetHeight = this.previewHeight;
        final int halfHeight = targetHeight / 2;
        final int minWidth = targetWidth / 3;
        final int minHeight = targetHeight / 3;
        // The first entry matching either a third or a half wins, so list order decides between
        // them; for 1920x1080 the targets are 640x360 and 960x540.
        for (int i = 0; i < sizes.size(); i++) {
            final android.util.Size size = (android.util.Size) sizes.get(i);
            targetWidth = size.getWidth();
            targetHeight = size.getHeight();
            if (targetWidth == minWidth && targetHeight == minHeight) {
                return size;
            }
            if (targetWidth == halfWidth && targetHeight == halfHeight) {
                return size;
            }
        }
        // Same aspect ratio within 1%
        int i = 0;
        while (i < sizes.size()) {
            final android.util.Size candidate = (android.util.Size) sizes.get(i);
            targetWidth = candidate.getWidth();
            targetHeight = candidate.getHeight();
            // The ratio test compares each candidate to the one-third size, scaled to 100; for
            // target 640x360, 1280x720 gives 1280*360/(720*640)*100 = 100 and passes, while
            // 800x600 gives 75 and fails both the 1% and 10% passes.
            if (targetWidth < minWidth || targetHeight < minHeight || Math.round(
                    (double) targetWidth *
                            minHeight / ((double) targetHeight * minWidth) * 100.0) < 99.0 || (int) Math.round((double) targetWidth * minHeight / ((double) targetHeight * minWidth) * 100.0) > 101) {
                i++;
                continue;
            }
            return candidate;
        }
        // Same aspect ratio within 10%
        i = 0;
        while (i < sizes.size()) {
            final android.util.Size candidate = (android.util.Size) sizes.get(i);
            targetWidth = candidate.getWidth();
            targetHeight = candidate.getHeight();
            if (targetWidth < minWidth || targetHeight < minHeight || Math.round(
                    (double) targetWidth *
                            minHeight / ((double) targetHeight * minWidth) * 100.0) < 90.0 || (int) Math.round((double) targetWidth * minHeight / ((double) targetHeight * minWidth) * 100.0) > 110) {
                i++;
                continue;
            }
            return candidate;
        }
        i = 0;
        while (i < sizes.size()) {
            final android.util.Size size2 = (android.util.Size) sizes.get(i);
            targetWidth = size2.getWidth();
            targetHeight = size2.getHeight();
            if (targetWidth == this.previewWidth && targetHeight == this.previewHeight) {
                return size2;
            }
            i++;
        }
        i = 0;
        while (i < sizes.size()) {
            final android.util.Size size2 = (android.util.Size) sizes.get(i);
            targetWidth = size2.getWidth();
            targetHeight = size2.getHeight();
            if (targetWidth >= minWidth && targetHeight >= minHeight) {
                return size2;
            }
            ++i;
        }
        return null;
    }

    /**
     * Refreshes streaming output after a format change; it does nothing unless the server exists
     * and is either started or streaming.
     */
    public final void updateCaptureRequest() {
        final CameraHttpServer server = this.httpServer;
        if (server == null || !server.serverStarted && !this.isStreaming()) {
            return;
        }
        // Runs before sampleRate and channelCount are handed to the server below.
        this.startAudioCapture();
        final boolean videoChanged = this.configureLiveSize();
        final boolean audioChanged = this.httpServer.setAudioFormat(this.sampleRate, this.channelCount);
        // A change in video or audio format invalidates what receivers already got: RTMP
        // publishers must resend both headers and the RTMP state is reset.
        if (videoChanged || audioChanged) {
            final CameraHttpServer changedServer = this.httpServer;
            // Make RTMP publishers send their stream headers again
            for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) changedServer.rtmpPublishers) {
                publisher.headerSent = false;
            }
            changedServer.flvPublisher.reset();
            // Restart running SRT sessions with the new format
            for (SRTPublisher publisher : (CopyOnWriteArrayList<SRTPublisher>) changedServer.srtPublishers) {
                // Only running SRT sessions with a known url are restarted; restarting is set
                // between stop and start and the new session takes the server's current size,
                // SRT format and audio format.
                if (publisher.isRunning()) {
                    final String url = publisher.url;
                    if (url != null) {
                        publisher.stop();
                        publisher.restarting = true;
                        publisher.startPublish(url, changedServer.configWidth, changedServer.configHeight,
                                changedServer.srtFormat, changedServer.audioSampleRate,
                                changedServer.audioChannels);
                    }
                }
            }
        }
        this.stopAudioWhenIdle();
        final CameraHttpServer currentServer = this.httpServer;
        // The status update is sent only when the server itself is started, not for streaming
        // alone.
        if (currentServer.serverStarted) {
            if (currentServer.rtspStreamer.isRunning()) {
                this.httpServer.restartRtsp();
                this.httpServer.restartRtsp();
            }
            this.sendStatusUpdate(12, -1);
        }
    }

    /**
     * Returns empty for no USB audio, a plain description for one input, and two lines each
     * starting with "* " when both inputs exist.
     */
    public final String describeAudioInputs() {
        final USBAudio firstAudio = this.usbAudio;
        if (firstAudio == null && this.secondAudio == null) {
            return "";
        }
        if (firstAudio != null && this.secondAudio == null) {
            return this.describeAudioInput(firstAudio);
        }
        if (firstAudio == null) {
            return this.describeAudioInput(this.secondAudio);
        }
        return "* " + this.describeAudioInput(this.usbAudio) + "\n* " + this.describeAudioInput(this.secondAudio);
    }

    /**
     * Rebuilds the overlay chain at a new size; it needs both the virtual display and the renderer
     * and otherwise returns.
     */
    public final void resizeVirtualDisplay(final int surfaceWidth, final int surfaceHeight) {
        if (this.virtualDisplay == null || this.rendererHolder == null) {
            return;
        }
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Width is capped at half the output width with height scaled to keep the ratio; with
        // output width 1920 the cap is 960, so a 1280x720 surface becomes 960 by 960/(1280/720) =
        // 540.
        final int maxWidth = this.getOutputWidth() >> 1;
        int fixedWidth = surfaceWidth;
        int fixedHeight = surfaceHeight;
        if (surfaceWidth > maxWidth) {
            fixedHeight = (int) ((float) maxWidth / ((float) surfaceWidth / fixedHeight));
            fixedWidth = maxWidth;
        }
        this.overlayWidth = fixedWidth;
        this.overlayHeight = fixedHeight;
        // Teardown goes from producer to consumer: the display stops feeding the renderer first,
        // then the renderer drops its surfaces before the overlay surface and the reader are
        // released.
        this.virtualDisplay.setSurface(null);
        this.rendererHolder.removeSurfaceAll();
        this.releaseOverlaySurface();
        if (this.overlayImageReader != null) {
            final UsbImageListener listener = this.overlayImageListener;
            // The reader is closed while holding the listener's monitor, so code that locks that
            // listener cannot run against a reader being closed.
            synchronized (listener) {
                this.overlayImageReader.close();
                this.overlayImageReader = null;
            }
        }
        synchronized (this.audioLevelMeterSecondary) {
            this.audioLevelMeterSecondary.reset();
        }
        // The renderer and the virtual display are resized to the same overlay size, the display
        // using the screen's density.
        this.rendererHolder.resize(this.overlayWidth, this.overlayHeight);
        this.virtualDisplay.resize(this.overlayWidth, this.overlayHeight, metrics.densityDpi);
        this.attachOverlaySurface();
        // Format 1 is PixelFormat.RGBA_8888, and at most two images can be held at once; the
        // listener runs on cameraHandler.
        this.overlayImageReader = ImageReader.newInstance(this.overlayWidth, this.overlayHeight, 1, 2);
        this.overlayImageReader.setOnImageAvailableListener(this.overlayImageListener, this.cameraHandler);
        // The reader is registered under its own hashCode, and only after that is the display
        // pointed at the renderer's input surface, so frames have somewhere to go.
        this.rendererHolder.addSurface(this.overlayImageReader.hashCode(), this.overlayImageReader.getSurface(), false);
        this.virtualDisplay.setSurface(this.rendererHolder.getSurface());
    }

    /**
     * Returns empty for a null input, otherwise the description of its USB device.
     */
    public final String describeAudioInput(final USBAudio audio) {
        if (audio == null) {
            return "";
        }
        return this.getDeviceDescription(audio.getUsbDevice());
    }

    /**
     * Reopens every present camera at the given size, format and frame interval; it refuses to run
     * with no camera objects, while recording, during motion detection, or while cameraBusy is
     * set.
     */
    public final void startCameraPipeline(int width, int height, int fourcc, long interval, boolean reversed) {
        if (this.primaryCamera == null && this.secondaryCamera == null) return;
        if (isRecording() || this.motionDetector.isRunning() || this.cameraBusy) return;
        // HEVC formats need Android Q or later; on older systems a message is shown and nothing
        // changes.
        if (UVCCamera.isHevcFourcc(fourcc) && Build.VERSION.SDK_INT < 29) {
            this.showMessage(1, this, this.getString(com.gallalio.android.usbdualcamera.R.string.hevc_decoder_unavailable));
            return;
        }

        // Reversing only applies with both cameras; it swaps the connect order, and the first
        // device connected takes the primaryCamera slot when that slot is empty.
        boolean useSecondaryFirst = reversed && this.hasBothCameras();
        final USBAudio currentAudio = this.usbAudio;
        final UsbDevice currentAudioDevice = currentAudio == null ? null : currentAudio.getUsbDevice();

        // Devices and names are read from the existing camera objects before the pipelines are
        // stopped below.
        ArrayList<UsbDevice> targetDevices = new ArrayList<>();
        ArrayList<String> targetNames = new ArrayList<>();
        UVCCamera[] candidates = useSecondaryFirst
                ? new UVCCamera[]{this.secondaryCamera, this.primaryCamera}
                : new UVCCamera[]{this.primaryCamera, this.secondaryCamera};
        String[] candidateNames = useSecondaryFirst
                ? new String[]{this.camera2Name, this.camera1Name}
                : new String[]{this.camera1Name, this.camera2Name};

        for (int i = 0; i < candidates.length; i++) {
            UVCCamera cam = candidates[i];
            if (cam != null && cam.getUsbDevice() != null) {
                targetDevices.add(cam.getUsbDevice());
                targetNames.add(candidateNames[i]);
            }
        }

        this.runOnMainThread(new ServiceRunnable(this, 1));
        this.stopPrimaryPipeline();
        this.stopSecondaryPipeline();
        this.previewWidth = width;
        this.previewHeight = height;
        this.cameraMode = fourcc;
        this.frameInterval = interval;

        // Defaults to true when the preference was never saved.
        final boolean preferenceAudioPath = this.prefs.getBoolean("preferred_usb_audio_input", true);

        for (int ci = 0; ci < targetDevices.size(); ci++) {
            UsbDevice device = targetDevices.get(ci);
            String name = targetNames.get(ci);
            UVCCamera uvcCamera = new UVCCamera(this);
            try {
                DeviceState state = this.deviceManager.getDeviceState(device);
                uvcCamera.connect(state, deviceIdCounts.get(deviceKey(device), 0), this.zoomLevel);

                // A camera that rejects the format and resolution is released and skipped; the
                // loop goes on with the next device.
                if (!this.selectResolution(uvcCamera)) {
                    uvcCamera.release();
                    this.resetPipeline();
                    this.showMessage(1, this, name + ":" + this.getString(com.gallalio.android.usbdualcamera.R.string.uvc_error_apply_format_and_resolution));
                    continue;
                }
                // An unsupported camera only triggers a warning by broadcast and message; setup
                // continues.
                if (!this.isCameraSupported(uvcCamera)) {
                    String mjpegMsg = name + ":" + this.getString(com.gallalio.android.usbdualcamera.R.string.mjpeg_required);
                    this.sendMessageBroadcast(mjpegMsg);
                    this.showMessage(1, this, mjpegMsg);
                }

                if (preferenceAudioPath) {
                    final USBAudio firstAudio = this.usbAudio;
                    if (firstAudio != null && this.secondAudio == null) {
                        UsbDevice audioDevice = firstAudio.getUsbDevice();
                        if (audioDevice != null && audioDevice.equals(this.primaryCamera.getUsbDevice())) {
                            this.startUsbAudio(state, this.audioBitResolution, this.audioSampleRate, this.audioChannelCount);
                        }
                    }
                    // With no USB audio yet, the previously used audio device is reopened first if
                    // it is not one of the cameras and permission is held; otherwise audio falls
                    // back to this camera's own device.
                    if (this.usbAudio == null) {
                        if (currentAudioDevice != null) {
                            // Reopen the previous USB audio device on its own when it is not one of the cameras
                            boolean isCameraDevice = false;
                            for (UsbDevice td : targetDevices) {
                                if (currentAudioDevice.equals(td)) {
                                    isCameraDevice = true;
                                    break;
                                }
                            }
                            if (!isCameraDevice && this.deviceManager.hasPermission(currentAudioDevice)) {
                                this.setupUsbAudio(this.deviceManager.getDeviceState(currentAudioDevice), this.audioBitResolution, this.audioSampleRate, this.audioChannelCount, true);
                            }
                        }
                        if (this.usbAudio == null) {
                            this.setupUsbAudio(state, this.audioBitResolution, this.audioSampleRate, this.audioChannelCount, false);
                        }
                    }
                }

                // Each slot gets its own decoder helper by format (MultiRoleHandler for H.264,
                // HevcDecoderHelper for HEVC), its own error and frame callbacks, and its own display
                // name.
                if (this.primaryCamera == null) {
                    this.primaryCamera = uvcCamera;
                    if (uvcCamera.previewFormat == UVCCamera.h264Fourcc) {
                        this.broadcastManager = new MultiRoleHandler(uvcCamera, this);
                    } else if (UVCCamera.isHevcFourcc(uvcCamera.previewFormat)) {
                        this.mainWorker = new HevcDecoderHelper(uvcCamera, this);
                    }
                    uvcCamera.setErrorCallback(this.recordController);
                    uvcCamera.setFrameCallback(this.mainStatusSender);
                    this.camera1Name = getDeviceDisplayName(device, state);
                } else if (this.secondaryCamera == null) {
                    this.secondaryCamera = uvcCamera;
                    if (uvcCamera.previewFormat == UVCCamera.h264Fourcc) {
                        this.encoderConfig = new MultiRoleHandler(uvcCamera, this);
                    } else if (UVCCamera.isHevcFourcc(uvcCamera.previewFormat)) {
                        this.subWorker = new HevcDecoderHelper(uvcCamera, this);
                    }
                    uvcCamera.setErrorCallback(this.sinkRegistry);
                    uvcCamera.setFrameCallback(this.statusSender);
                    this.camera2Name = getDeviceDisplayName(device, state);
                }
                // Only MJPEG cameras send raw frames into frameBuffer.
                if (uvcCamera.previewFormat == UVCCamera.mjpegFourcc) {
                    uvcCamera.setRawCallback(this.frameBuffer);
                }
                Size currentSize = uvcCamera.getCurrentSize();
                if (currentSize != null) {
                    this.motionEnabled = currentSize.interlaced;
                }
                uvcCamera.submitTask(new SwitchableRunnable(this, uvcCamera, 17, false));
                this.loadFrameSettings();
                uvcCamera.startPreview();
                // Status 18 carries the slot index, 0 for primary and 1 for secondary.
                if (this.primaryCamera == uvcCamera) {
                    this.sendStatusUpdate(18, 0);
                } else if (this.secondaryCamera == uvcCamera) {
                    this.sendStatusUpdate(18, 1);
                }
                // With both cameras running, the secondary follows the primary's rotation and the
                // pair gets a combined "first & second" name.
                if (this.hasBothCameras()) {
                    this.secondaryCamera.setOutputRotate(this.primaryCamera.outputRotation);
                    this.pairName = this.camera1Name + " & " + this.camera2Name;
                }
                this.saveResolution(this.frameInterval, this.previewWidth, this.previewHeight);
                this.saveCameraResolution(uvcCamera);
                if (this.hasAudioSource()) {
                    this.saveAudioSettings(this.audioBitResolution, this.audioSampleRate, this.audioChannelCount);
                }
            } catch (Exception e) {
                if (this.primaryCamera == uvcCamera) this.primaryCamera = null;
                else if (this.secondaryCamera == uvcCamera) this.secondaryCamera = null;
                try {
                    uvcCamera.release();
                } catch (Exception ignored) {
                } finally {
                    this.resetPipeline();
                    this.showMessage(1, this, name + ":" + this.getString(com.gallalio.android.usbdualcamera.R.string.please_replug_the_device));
                }
            }
        }
        // After the loop, if any camera came up, the watermark is sized to the output, the wake
        // lock is taken if not already held, and a follow-up task runs on the main thread.
        if (this.hasAnyCamera()) {
            this.fileSaver.updateWatermark(this.getOutputWidth(), this.getOutputHeight());
            if (this.wakeLock != null && !this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
            this.runOnMainThread(new CameraServiceTask(this, 1));
        }
    }

    /**
     * Returns the sizes both cameras support, sorted, or an empty list when one camera is missing
     * or nothing is shared.
     */
    public final ArrayList loadSizes() {
        final UVCCamera leftCamera = this.primaryCamera;
        final UVCCamera rightCamera = this.secondaryCamera;
        if (leftCamera != null && rightCamera != null) {
            final int[] formats = new int[] {
                    UVCCamera.mjpegFourcc, UVCCamera.h264Fourcc, UVCCamera.h265Fourcc, UVCCamera.hevcFourcc, UVCCamera.yuyvFourcc
            };
            final SparseArray leftSizeMap = leftCamera.getSizesByFormat().clone();
            final SparseArray rightSizeMap = rightCamera.getSizesByFormat().clone();
            // Format pairs are tried in fixed preference order, left format outer, all 25 pairs;
            // the first non-empty intersection is returned.
            for (int leftIndex = 0; leftIndex < 5; leftIndex++) {
                final int leftFormat = formats[leftIndex];
                for (int rightIndex = 0; rightIndex < 5; rightIndex++) {
                    final int rightFormat = formats[rightIndex];
                    final List leftSizes = (List) leftSizeMap.get(leftFormat);
                    final List rightSizes = (List) rightSizeMap.get(rightFormat);
                    if (leftSizes != null && rightSizes != null) {
                        final ArrayList common = commonSizes(leftSizes, rightSizes);
                        if (!common.isEmpty()) {
                            Collections.sort(common, sizeComparator);
                            return common;
                        }
                    }
                }
            }
            // No match among the known formats: try every other format pair
            for (int index = 0; index < 5; index++) {
                final int format = formats[index];
                leftSizeMap.remove(format);
                rightSizeMap.remove(format);
            }
            for (int leftIndex = 0; leftIndex < leftSizeMap.size(); leftIndex++) {
                final int leftKey = leftSizeMap.keyAt(leftIndex);
                for (int rightIndex = 0; rightIndex < rightSizeMap.size(); rightIndex++) {
                    final int rightKey = rightSizeMap.keyAt(rightIndex);
                    final List leftSizes = (List) leftSizeMap.get(leftKey);
                    final List rightSizes = (List) rightSizeMap.get(rightKey);
                    if (leftSizes != null && rightSizes != null) {
                        final ArrayList common = commonSizes(leftSizes, rightSizes);
                        if (!common.isEmpty()) {
                            Collections.sort(common, sizeComparator);
                            return common;
                        }
                    }
                }
            }
            return new ArrayList<>();
        }
        return new ArrayList<>();
    }

    /**
     * Index 0 gives the primary camera, 1 the secondary, and any other index null.
     */
    public final UVCCamera getCamera(final int index) {
        UVCCamera camera = null;
        switch (index) {
            case 0:
                camera = this.primaryCamera;
                break;
            case 1:
                camera = this.secondaryCamera;
                break;
            default:
                break;
        }
        return camera;
    }

    /**
     * If the executor refuses the task, for example after shutdown, a busy message is shown
     * instead of throwing to the caller.
     */
    public final void postTask(final Runnable task) {
        try {
            this.executor.execute(task);
        } catch (Exception ignored) {
            this.showMessage(1, this, this.getString(com.gallalio.android.usbdualcamera.R.string.app_busy_prompt));
        }
    }

    /*
     * An Android service that owns the USB cameras, USB or system audio, the HTTP streaming server and
     * the recorders, with its state kept in public fields that other code reads and writes. Camera,
     * audio and recording paths meet here: selectResolution picks and applies a preview mode per
     * camera, startRecording chooses a MediaStore or plain-file output before starting a recorder, and
     * startProjection sets up foreground service types and screen capture. Per-device settings such as
     * resolution, audio format and flips are stored as JSON objects in SharedPreferences, keyed by a
     * device-name string. sendAllStatus replays the full current state to a client as a fixed sequence
     * of status codes.
     */

	public final void startRecording(final CameraRecorder recorder, final String frameTimestamp, final boolean isMotionDetection, final int videoWidth, final int videoHeight, final int frameRate, final int videoBitrate, final EGLContext sharedContext) {
		// The last fix from the GPS listener is handed to the recorder before it starts.
		recorder.location = locationListener.lastLocation;

		final String outFilename = StringUtils.buildFileName("IPS_", frameTimestamp, ".mp4");
		final DocumentFile tree = SettingsActivity.getStorageTree(this, isMotionDetection);
		// In the tree picked for save_to_sdcard (its "MD" folder for motion) the video is a new
		// document; else on Android 10+ targets it goes through a pending MediaStore row;
		// otherwise it goes to a file in the save directory.
		if (tree != null) {
			recorder.outputPath = DocumentPaths.getDisplayPath(this, tree.getUri()) + (isMotionDetection ? "/MD/" : "/") + outFilename;
			recorder.source = tree.createFile("video/mp4", outFilename);
			recorder.start(videoWidth, videoHeight, frameRate, videoBitrate, sharedContext);
		} else if (AppUtils.targetsAndroid10OrLater(this)) {
			Uri outputUri = null;
			// Motion-detection clips go into a subfolder, e.g. "DCIM/USBDualCamera/MD" instead of
			// "DCIM/USBDualCamera".
			final String outRelativePath = "DCIM/USBDualCamera".concat(isMotionDetection ? "/MD" : "");
			try {
				final ContentResolver resolver = getApplicationContext().getContentResolver();
				final Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				final ContentValues newMediaData = new ContentValues();
				newMediaData.put(MediaStore.Video.Media.RELATIVE_PATH, outRelativePath);
				newMediaData.put(MediaStore.Video.Media.DISPLAY_NAME, outFilename);
				newMediaData.put(MediaStore.Video.Media.IS_PENDING, 1);

				// IS_PENDING=1 hides the row from other apps while it is still being written; a
				// failed insert leaves outputUri null, and nothing is recorded.
				outputUri = resolver.insert(collection, newMediaData);
			} catch (final Exception ignored) {
			}

			if (outputUri != null) {
				final DocumentFile mediaStoreFile = DocumentFile.fromSingleUri(this, outputUri);
				// The recorder is started only while its context reference is still alive;
				// otherwise recording stays false and the row is removed below.
				if (recorder.contextRef.get() != null) {
					recorder.outputPath = StringUtils.startPathBuilder("", "/").append(mediaStoreFile.getName()).toString();
					recorder.source = mediaStoreFile;
					recorder.start(videoWidth, videoHeight, frameRate, videoBitrate, sharedContext);
				}

				// After start, outputPath is reset to the relative form, e.g.
				// "DCIM/USBDualCamera/MD/" plus the file name.
				recorder.outputPath = outRelativePath + "/" + outFilename;
				// If the recorder did not reach the recording state, the empty pending row is
				// deleted so no blank video entry is left behind.
				if (!recorder.recording)
					getApplicationContext().getContentResolver().delete(outputUri, null, null);
			}
		} else {
			String dirStr = SettingsActivity.ensureSaveDir();
			// Same "/MD" subfolder rule as the MediaStore branch, appended to the configured save
			// directory.
			if (isMotionDetection)
				dirStr = dirStr + "/MD";

			final File dir = new File(dirStr);
			// The result of mkdirs is ignored; if creation fails, the recorder's own start will
			// meet the missing folder.
			if (!dir.exists()) {
				//noinspection ResultOfMethodCallIgnored
				dir.mkdirs();
			}
			recorder.outputPath = dirStr + "/" + outFilename;
			final File outFile = new File(recorder.outputPath);
			recorder.source = DocumentFile.fromFile(outFile);
			recorder.start(videoWidth, videoHeight, frameRate, videoBitrate, sharedContext);
		}
	}

	/**
	 * Returns a new array each call; either slot may be null when that camera is not open.
	 */
	public final UVCCamera[] getCameras() {
		return new UVCCamera[]{primaryCamera, secondaryCamera};
	}

	/**
	 * Runs at once when already on the main looper; otherwise it is posted, and it is silently
	 * dropped if handler is still null.
	 */
	public final void runOnMainThread(final Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			if (handler == null)
				return;
			handler.post(runnable);
		}
	}

	/**
	 * Merges this device pair's sample rate, channel count and bit depth into one JSON map held in
	 * a single preference, keyed by getDevicePairKey; nothing is stored when that key is null.
	 */
	public final void saveAudioSettings(final int bit, final int rate, final int channels) {
		final String name = getDevicePairKey();
		if (name != null) {
			try {
				final JSONObject audioSettings = new JSONObject();
				audioSettings.put("sampleRate", rate);
				audioSettings.put("channelCount", channels);
				audioSettings.put("bitResolution", bit);

				final String audioSettingsName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", "");
				JSONObject audioSettingsJSON;
				try {
					// An empty or unreadable stored string throws here, so the map is rebuilt from
					// an empty object and older entries are lost.
					audioSettingsJSON = new JSONObject(audioSettingsName);
				} catch (final Exception e) {
					audioSettingsJSON = new JSONObject();
				}

				audioSettingsJSON.put(name, audioSettings);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", audioSettingsJSON.toString());
				// commit writes synchronously; any JSON or preference failure above is swallowed
				// and the save is skipped.
				editor.commit();
			} catch (final Exception ignored) {
			}
		}
	}

	public final String getDeviceDescription(final UsbDevice dev) {
		// A null device yields an empty string; the device state is looked up only when
		// deviceManager exists, otherwise null is passed on.
		return dev == null ? "" : getDeviceDisplayName(dev, deviceManager == null ? null : (DeviceState) deviceManager.deviceStates.get(dev));
	}

	/**
	 * Stores width, height and interval under the camera-pair key, only while
	 * "save_latest_resolution" is on (default true).
	 */
	public final void saveResolution(final long frameInterval, final int resultWidth, final int resultHeight) {
		String name = getCameraPairKey();
		if (name != null) {
			try {
				if (prefs.getBoolean("save_latest_resolution", true)) {
					// Shares this preference with saveCameraResolution, so pair entries and
					// single-device entries sit side by side in one JSON object.
					final String resolutionName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
					JSONObject resolutionJSON;
					try {
						resolutionJSON = new JSONObject(resolutionName);
					} catch (final Exception e) {
						resolutionJSON = new JSONObject();
					}

					final JSONObject frameSettings = new JSONObject();

					frameSettings.put("width", resultWidth);
					frameSettings.put("height", resultHeight);
					frameSettings.put("interval", frameInterval);

					final SharedPreferences.Editor editor = prefs.edit();
					resolutionJSON.put(name, frameSettings);
					editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", resolutionJSON.toString());
					editor.commit();
				}
			} catch (final Exception ignored) {
			}
		}
	}

	/**
	 * Per single device, unlike saveResolution, and it also records the format type, read from the
	 * preview size the camera currently reports.
	 */
	public final void saveCameraResolution(final UVCCamera camera) {
		final String name = describeDevice(camera.getUsbDevice());
		if (name != null) {
			final Size size = camera.getCurrentSize();
			if (size != null) {
				try {
					if (prefs.getBoolean("save_latest_resolution", true)) {
						final JSONObject frameSettings = new JSONObject();

						frameSettings.put("width", size.width);
						frameSettings.put("height", size.height);
						frameSettings.put("type", size.format);
						frameSettings.put("interval", size.frameInterval);

						final String resolutionName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
						JSONObject resolutionJSON;
						try {
							resolutionJSON = new JSONObject(resolutionName);
						} catch (final Exception e) {
							resolutionJSON = new JSONObject();
						}

						resolutionJSON.put(name, frameSettings);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", resolutionJSON.toString());
						editor.commit();
					}
				} catch (final Exception ignored) {
				}
			}
		}
	}

	public final boolean hasBothCameras() {
		return primaryCamera != null && secondaryCamera != null;
	}

	public final void saveFrameSettings() {
		// The value from getCameraFormat is stored below as "view_rotate_type" for every device.
		final int nRotate = getCameraFormat();

		// With a super camera only slot 0's flips apply; otherwise each of the two UVC slots is
		// handled on its own.
		if (superCamera != null) {
			this.flipHorizontal[0] = this.flipHorizontal[0];
			this.flipVertical[0] = this.flipVertical[0];
			superCamera.setFrameOutputFlip(this.flipHorizontal[0], this.flipVertical[0]);
			final String name = describeDevice(superCamera.getUsbDevice());
			if (name != null) {
				final String frameName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", "");
				JSONObject frameSettings;
				try {
					final JSONObject frameSettingsJSON = new JSONObject(frameName);
					if (frameSettingsJSON.has(name)) {
						frameSettings = frameSettingsJSON.getJSONObject(name);
					} else {
						frameSettings = null;
					}
				} catch (final Exception ignored) {
					frameSettings = null;
				}

				// The stored map is parsed twice: once to fetch this device's existing entry so
				// other keys in it survive, then again as the outer map to write back.
				try {
					if (frameSettings == null) {
						frameSettings = new JSONObject();
					}

					frameSettings.put("view_flip_horizontal_0", this.flipHorizontal[0]);
					frameSettings.put("view_flip_vertical_0", this.flipVertical[0]);
					frameSettings.put("view_rotate_type", nRotate);

					JSONObject frameSettingsJSON;
					try {
						frameSettingsJSON = new JSONObject(frameName);
					} catch (final Exception e) {
						frameSettingsJSON = new JSONObject();
					}

					frameSettingsJSON.put(name, frameSettings);
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", frameSettingsJSON.toString());
					editor.commit();
				} catch (final Exception ignored) {
				}
			}
		} else {
			final UVCCamera[] cameras = {primaryCamera, secondaryCamera};
			for (int nCam = 0; nCam < 2; nCam++) {
				this.flipHorizontal[nCam] = this.flipHorizontal[nCam];
				this.flipVertical[nCam] = this.flipVertical[nCam];
				final UVCCamera camera = cameras[nCam];
				if (camera != null) {
					camera.setFrameOutputFlip(this.flipHorizontal[nCam], this.flipVertical[nCam]);
					// Called with true when there is any rotation or flip on this camera, false
					// only when the frame is untouched.
					loadBypassSettings(nRotate != 0 || this.flipHorizontal[nCam] || this.flipVertical[nCam]);
					final String name = describeDevice(camera.getUsbDevice());
					if (name != null) {
						// Re-read inside the loop, so the second camera's save sees what the first
						// camera just committed.
						final String frameName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", "");
						JSONObject frameSettings;
						try {
							final JSONObject frameSettingsJSON = new JSONObject(frameName);
							if (frameSettingsJSON.has(name)) {
								frameSettings = frameSettingsJSON.getJSONObject(name);
							} else {
								frameSettings = null;
							}
						} catch (final Exception ignored) {
							frameSettings = null;
						}

						try {
							if (frameSettings == null) {
								frameSettings = new JSONObject();
							}

							// Keys carry the slot index, e.g. "view_flip_horizontal_1", so two
							// cameras with the same name fill one entry without overwriting each
							// other.
							frameSettings.put("view_flip_horizontal_" + nCam, this.flipHorizontal[nCam]);
							frameSettings.put("view_flip_vertical_" + nCam, this.flipVertical[nCam]);
							frameSettings.put("view_rotate_type", nRotate);

							JSONObject frameSettingsJSON;
							try {
								frameSettingsJSON = new JSONObject(frameName);
							} catch (final Exception e) {
								frameSettingsJSON = new JSONObject();
							}

							frameSettingsJSON.put(name, frameSettings);
							final SharedPreferences.Editor editor = prefs.edit();
							editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", frameSettingsJSON.toString());
							editor.commit();
						} catch (final Exception ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Tries candidates in order until setPreviewSize accepts one: the current fields, a fallback
	 * chosen by size, then every supported mode in sorted order; returns false only if all fail.
	 */
	public final boolean selectResolution(final UVCCamera cameraDevice) {
		// -1 requests the sizes of every format; this sorted list serves the single-mode case and
		// the final pass.
		final List<Size> results = cameraDevice.getSizesForFormat(-1);
		Collections.sort(results, sizeComparator);

		final ArrayList devices = deviceManager.getConnectedDevices();
		int cameraCount = 0;
		for (int n = 0; n < devices.size(); n++) {
			if (CaptureSession.isCameraDevice((UsbDevice) devices.get(n))) {
				cameraCount++;
			}
		}
		// The preferred format from settings is applied only when more than one camera is
		// connected; with one camera cameraMode keeps its value.
		if (cameraCount > 1) {
			final int fmtIdx = AppUtils.parseIntOrDefault(0, prefs.getString("preferred_uvc_format", "0"));
			switch (fmtIdx) {
			case 0:
				cameraMode = UVCCamera.mjpegFourcc;
				break;
			case 1:
				cameraMode = UVCCamera.h264Fourcc;
				break;
			case 2:
				// On older systems the H.265 choice falls back to MJPEG; on newer ones an empty
				// H.265 list switches to the HEVC code.
				if (Build.VERSION.SDK_INT >= 29) {
					cameraMode = UVCCamera.h265Fourcc;
					if (cameraDevice.getSizesForFormat(cameraMode).isEmpty())
						cameraMode = UVCCamera.hevcFourcc;
				} else {
					cameraMode = UVCCamera.mjpegFourcc;
				}
				break;
			}
		}

		final int deinterlace = AppUtils.parseIntOrDefault(1, prefs.getString("uvc_deinterlace", "0"));
		cameraDevice.setDeinterlaceType(deinterlace);
		// A camera with exactly one mode gets that mode unconditionally, and true is returned
		// without testing the result of setPreviewSize.
		if (results.size() == 1) {
			final Size data = results.get(0);
			previewWidth = data.width;
			previewHeight = data.height;
			cameraMode = data.format;
			frameInterval = data.frameInterval;

			cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode);
			return true;
		}

		if (cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
			return true;
		}

		// Width x Height x format supported?
		boolean isExist = false;
		for (final Size data : results) {
			if (data.width == previewWidth && data.height == previewHeight && data.format == cameraMode) {
				isExist = true;
				break;
			}
		}

		// Fallback only when the current width, height and format are not listed; the format list
		// is tried as MJPEG, H.264, H.265/HEVC on newer systems, YUYV, then all.
		if (!isExist) {
			// Current > VGA > 720p > Largest
			List<Size> list = cameraDevice.getSizesForFormat(UVCCamera.mjpegFourcc);
			if (list.isEmpty()) {
				list = cameraDevice.getSizesForFormat(UVCCamera.h264Fourcc);
			}
			if (list.isEmpty() && Build.VERSION.SDK_INT >= 29) {
				list = cameraDevice.getSizesForFormat(UVCCamera.h265Fourcc);
				if (list.isEmpty()) {
					list = cameraDevice.getSizesForFormat(UVCCamera.hevcFourcc);
				}
			}
			if (list.isEmpty()) {
				list = cameraDevice.getSizesForFormat(UVCCamera.yuyvFourcc);
			}
			if (list.isEmpty()) {
				list = cameraDevice.getSizesForFormat(-1);
			}

			if (list.isEmpty()) {
				return false;
			}

			// Size priority: current size in any format of the chosen list, then 640x480, then
			// 1280x720, then the last element after sorting. E.g. with current 800x600 absent and
			// 1280x720 present, 1280x720 wins.
			Size size = null;
			for (final Size result : list) {
				if (result.width == previewWidth && result.height == previewHeight) {
					size = result;
					break;
				}
			}

			// The extra size condition skips a second search that would repeat the first one.
			if (size == null && (previewWidth != 640 || previewHeight != 480)) {
				for (final Size result : list) {
					if (result.width == 640 && result.height == 480) {
						size = result;
						break;
					}
				}
			}

			if (size == null && (previewWidth != 1280 || previewHeight != 720)) {
				for (final Size result : list) {
					if (result.width == 1280 && result.height == 720) {
						size = result;
						break;
					}
				}
			}

			if (size == null) {
				Collections.sort(list, sizeComparator);
				size = list.get(list.size() - 1);
			}

			previewWidth = size.width;
			previewHeight = size.height;
			cameraMode = size.format;
			frameInterval = size.frameInterval;
		}

		if (cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
			return true;
		}

		// Last resort walks every supported mode; the fields keep the last tried mode even when
		// all fail.
		for (final Size data : results) {
			previewWidth = data.width;
			previewHeight = data.height;
			cameraMode = data.format;
			frameInterval = data.frameInterval;

			if (cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
				return true;
			}
		}

		return false;
	}

	public final boolean hasAudioSource() {
		return usbAudio != null || secondAudio != null;
	}

	/**
	 * Snapshots whether the server runs and its option flag, keeping the client list only while
	 * streaming; with no server the pending state is reset instead.
	 */
	public final void saveServerState() {
		final CameraHttpServer server = httpServer;
		if (server != null) {
			serverStateSaved = true;
			savedServerRunning = server.serverStarted;
			savedServerOption = server.isHttpsEnabled();
			if (isStreaming()) {
				savedClientList = httpServer.getPublisherUrls();
				return;
			}
			savedClientList = null;
			return;
		}
		resetPendingState();
	}

	/**
	 * Records the requesting client, then replays the whole state as a fixed order of status
	 * codes; httpServer must be non-null, since it is dereferenced without a check.
	 */
	public final void sendAllStatus(final int statusClientId) {
		this.bindingId = statusClientId;
		audioActive = true;
		audioPlaybackEnabled = prefs.getBoolean("uvc_audio_playback", true);
		applyVolumeLimit();
		// The second argument is -1 for service-wide codes; the last two calls pass 0 or 1 to
		// report per camera slot.
		sendStatusUpdate(!isRecording() ? 1 : 0, -1);
		if (httpServer.serverStarted) {
			sendStatusUpdate(3, -1);
			// Picks between two codes by whether the server's port mapper holds any mapping.
			sendStatusUpdate(((SparseIntArray) httpServer.upnpManager.portMappings).size() > 0 ? 5 : 6, -1);
			sendStatusUpdate(4, -1);
			sendStatusUpdate(13, -1);
		} else {
			sendStatusUpdate(11, -1);
		}

		// When motion detection is paused that code is sent alone, without asking the detector
		// whether it is running.
		if (cameraBusy) {
			sendStatusUpdate(17, -1);
		} else {
			sendStatusUpdate(motionDetector.isRunning() ? 15 : 16, -1);
		}

		final boolean publishing = httpServer.isAnyPublisherConnecting();
		final CameraHttpServer server = httpServer;
		if (publishing) {
			if (server.isAnyPublisherRetrying()) {
				sendStatusUpdate(10, -1);
			}
			sendStatusUpdate(8, -1);
		} else {
			// Reports one code when idle and the other when a publish is pending or a relay is
			// active; the relay code follows when relaying.
			sendStatusUpdate(!server.hasRtmpOrSrt() && !httpServer.isAnyPublisherRetrying() ? 9 : 7, -1);
			if (httpServer.isAnyPublisherRetrying()) {
				sendStatusUpdate(10, -1);
			}
		}

		// Preview surfaces of all cameras are detached here, before the final state codes are
		// sent.
		final UVCCamera camera0 = primaryCamera;
		final UVCCamera camera1 = secondaryCamera;
		final SuperCamera camera2 = superCamera;
		if (camera0 != null) {
			camera0.setPreviewDisplay(null);
		}
		if (camera1 != null) {
			camera1.setPreviewDisplay(null);
		}
		if (camera2 != null) {
			camera2.setPreviewDisplay(null);
		}

		sendStatusUpdate(12, -1);
		sendStatusUpdate(34, -1);
		// Slot 0 counts as present if either the primary or the super camera is open.
		sendStatusUpdate(primaryCamera == null && superCamera == null ? 19 : 18, 0);
		sendStatusUpdate(secondaryCamera == null ? 19 : 18, 1);
	}

	public final boolean hasAnyCamera() {
		return primaryCamera != null || secondaryCamera != null || superCamera != null;
	}

	/**
	 * Slot 0 also feeds the super camera, so one surface can serve both when present.
	 */
	public final void setPreviewSurface(final int nCam, final Surface surface) {
		final UVCCamera camera = getCamera(nCam);
		if (camera != null) {
			camera.setPreviewDisplay(surface);
		}

		if (nCam == 0 && superCamera != null) {
			superCamera.setPreviewDisplay(surface);
		}
	}

	/**
	 * True when any video or audio encoder of either recorder reports paused; a null recorder or
	 * encoder counts as not paused.
	 */
	public final boolean isRecordingPaused() {
		if (recorder != null && (recorder.videoEncoder != null && recorder.videoEncoder.paused
				|| recorder.audioEncoder != null && recorder.audioEncoder.paused)) {
			return true;
		}

		return encoder != null && (encoder.videoEncoder != null && encoder.videoEncoder.paused
				|| encoder.audioEncoder != null && encoder.audioEncoder.paused);
	}

	/**
	 * Source priority: AudioRecord, then the primary USB audio if running, then the secondary;
	 * both values stay 0 when none is available.
	 */
	public final void updateAudioFormat() {
		final USBAudio audio = usbAudio;
		final USBAudio audio2 = secondAudio;
		sampleRate = channelCount = 0;
		if (micRecord != null) {
			sampleRate = micRecord.getSampleRate();
			channelCount = micRecord.getChannelCount();
			Log.d("Audio", "start AudioRecord !");
		} else if (audio != null && audio.isRunning()) {
			sampleRate = audio.getSampleRate();
			channelCount = audio.getChannelCount();
			Log.d("Audio", "start USBAudio !");
		} else if (audio2 != null && audio2.isRunning()) {
			sampleRate = audio2.getSampleRate();
			channelCount = audio2.getChannelCount();
			Log.d("Audio", "start USBAudioSecondary !");
		} else {
			Log.d("Audio", "No Audio !");
		}
	}

	public final void startProjection(final Intent projectionData, final int resultCode) {
		// On Android 11+ the foreground service types are built as a bitmask: media playback
		// always, microphone and camera each when the permission check for it returns
		// PERMISSION_GRANTED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
			}

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
			}

			try {
				final Notification notification = buildNotification(getString(R.string.app_name), getString(R.string.running));
				// The media projection type is added only when projection data came in;
				// startForeground failures are swallowed so the method carries on.
				if (projectionData != null) {
					serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
				}
				startForeground(notificationId, notification, serviceType);
			} catch (final Exception ignored) {
			}
		}

		// An existing projection is replaced only when new data arrives and audioEnabled4 is set;
		// the old one is stopped and output recording ends first.
		if (mediaProjection != null && projectionData != null && projectionStarted) {
			mediaProjection.unregisterCallback(projectionCallback);
			mediaProjection.stop();
			mediaProjection = null;

			stopOutputRecord();
		}

		// If a projection is still held here, the new data is ignored; a fresh projection reports
		// through projectionCallback on handler, and audioEnabled4 is cleared.
		if (mediaProjection == null && projectionData != null) {
			try {
				final MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				mediaProjection = projectionManager.getMediaProjection(resultCode, projectionData);
				if (mediaProjection != null) {
					mediaProjection.registerCallback(projectionCallback, handler);
					projectionStarted = false;
				}
			} catch (final Exception ignored) {
			}
		}
	}

    /*
     * Runs the USB dual-camera service: it holds the UVC cameras, USB and built-in audio sources,
     * location updates, on-screen-display state and the notification that keeps it in the foreground.
     * drawOverlay turns the enabled OSD options (clock, activeKey, camera name, GPS text, custom text)
     * into a bitmap and converts it into YUV and alpha buffers on the caller's FrameCallback.
     * Snapshot requests from takeSnapshot become RecordingTask objects placed on leftQueue or
     * rightQueue. Audio comes either from a USB device (setupUsbAudio) or from built-in AudioRecord
     * sources (startAudioCapture, startVoiceRecording). Per-device-pair audio settings and mix volumes
     * are read as JSON from SharedPreferences.
     */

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

        // Twentieths of a percent of the shorter side before clamping: a 1920x1080 frame with the
        // default osdSize 100 gives 54.
        final int fontSizePx = StringUtils.clamp(Math.min(width, height) * osdSize / 2000, 400f, 16f);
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
            sb.append(mDateFormat.format(now));
        }
        if (displayBattery && !TextUtils.isEmpty(activeKey)) {
            if (sb.length() > 0) sb.append(System.lineSeparator());
            sb.append(activeKey);
        }
        if (displayDevName && !TextUtils.isEmpty(cameraName)) {
            if (sb.length() > 0) sb.append(System.lineSeparator());
            sb.append(cameraName);
        }
        if ((displayGps || mShowSpeed) && !TextUtils.isEmpty(gpsStatusText)) {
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
                customTextWidth = (int) Math.ceil(Layout.getDesiredWidth(customText, textPaint));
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
            Toast.makeText(context, s, i).show();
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
    public final String takeSnapshot(boolean audioOnly) {
        if (!checkStoragePermission()) return null;
        if (!hasAnyCamera()) return null;

        final String fileName = FILE_DATE_FORMAT.format(new Date());
        if (encoder != null && secondaryCamera != null && primaryCamera != null) {
            // Left file: timestamp plus ".L", or plus the sanitized first camera name when device
            // names go into file names.
            final RecordingTask left = new RecordingTask(this, addDeviceNameToFilename ? StringUtils.concatBuilder(fileName, ".").append(AppUtils.sanitizeFileName(camera1Name)).toString() : fileName + ".L", audioOnly);
            synchronized (leftQueue) {
                leftQueue.offer(left);
            }
            final String output1 = left.outputPath;
            final RecordingTask right = new RecordingTask(this, addDeviceNameToFilename ? StringUtils.concatBuilder(fileName, ".").append(AppUtils.sanitizeFileName(camera2Name)).toString() : fileName + ".R", audioOnly);
            synchronized (pendingEvents) {
                pendingEvents.offer(right);
            }
            // Result has the form leftPath,rightPath.
            return StringUtils.concatBuilder(output1, ",").append(right.outputPath).toString();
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
            final RecordingTask left = new RecordingTask(this, fileName2, audioOnly);
            synchronized (leftQueue) {
                leftQueue.offer(left);
            }
            return left.outputPath;
        }
    }

    /**
     * Rebuilds cameraEntries from the Camera2 ids, so without CAMERA permission the list stays
     * empty. Entries are gathered in a HashSet, so duplicates merge as far as CameraEntry's
     * equality allows, and the final order does not follow the id order. Any exception leaves the
     * list empty, because entries are added only at the end.
     */
    public final void enumerateCameras() {
        cameraFormats.clear();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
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

            cameraFormats.addAll(set);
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

            if (!micEnabled) {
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
     * Returns either a permission prompt or takeSnapshot's result (paths, or null), so callers
     * get a string in both the success and the refusal case. The prompt is given only when write
     * permission is missing and AppUtils.targetsAndroid10OrLater is false.
     */
    public final String takeSnapshotOrPrompt() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !AppUtils.targetsAndroid10OrLater(this)) {
            return getString(R.string.write_storage_permission_prompt);
        }
        return takeSnapshot(false);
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
                micVolume = (float) itemSettings.optDouble("usbAudioMixVolume", 1.0);
                usbAudioSecondaryMixVolume = (float) itemSettings.optDouble("usbAudioSecondaryMixVolume", 1.0);
                builtInMicMixVolume = (float) itemSettings.optDouble("builtInMicMixVolume", 1.0);
                outputMixGain = (float) itemSettings.optDouble("audioOutputMixVolume", 1.0);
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

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    typeFlags |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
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
            return zoomLevel >= 1f || ((size.format == UVCCamera.mjpegFourcc || size.format == UVCCamera.h264Fourcc || UVCCamera.isHevcFourcc(size.format)) || getCameraCount() <= 0);
        }
        return false;
    }

    /**
     * A non-zero open result discards and closes the device and leaves usbAudio null. A zero
     * sample rate takes the format saved for the opened device (loadResolutionSettings).
     */
    public final void setupUsbAudio(final DeviceState controlBlock, int bitResolution, int sampleRate, int channelCount, final boolean preferAnalogInput) {
        usbAudio = new USBAudio(this);
        final USBAudio audio = usbAudio;

        if (audio.open(controlBlock, preferAnalogInput) != 0) {
            usbAudio = null;
            audio.release();
            return;
        }

        audio.setAudioCallback(usbAudioCallback);
        closing = false;
        isRestarting = false;
        if (sampleRate == 0) {
            loadResolutionSettings();
            bitResolution = audioBitResolution;
            sampleRate = audioSampleRate;
            channelCount = audioChannelCount;
        }

        AudioRecord mixedRecord = null;

        // With mic or projection in use, an AudioRecord matched to the USB device's cached
        // profiles is created only to read its sample rate and channel count, so USB capture runs
        // in a format the mix can share; it is released at the end.
        if (mixWithUsbAudio || autoStartProjection) {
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
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
        return mjpgBypass && (primaryCamera == null || secondaryCamera == null);
    }

    public final boolean hasOverlayContent() {
        return showDateTime || displayBattery || displayDevName || displayGps || mShowSpeed || displayCustomText;
    }

    /**
     * True only when a camera exists and nothing is using it: not busy, no motion detection, no
     * recording and no HTTP stream clients.
     */
    public final boolean isCaptureIdle() {
        boolean streamActive = cameraBusy || motionDetector.isRunning() || isRecording() || (httpServer != null && httpServer.hasStreamClients());
        return hasAnyCamera() && !streamActive;
    }

    /*
     * Runs as a foreground Android service that owns the USB cameras, audio capture, recording, the
     * embedded HTTP server and live RTMP/SRT publishing. onCreate loads the USB device filters and
     * many preferences into fields, creates the recorders and watermark helper, registers media-button
     * and shutdown receivers, and then starts the device session. onDestroy tears the same pieces down
     * and saves the overlay camera key. Control intents arrive through onStartCommand. Publishers call
     * back into the onLive* methods because the server's activityRef points at this service. Camera2
     * work runs on a dedicated handler thread that startCameraThread creates on demand.
     */

	@Override
	public final void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		// Only API levels below 34 resize the virtual display here, to the new display width and
		// height in pixels; nothing happens when no virtual display exists.
		if (Build.VERSION.SDK_INT < 34 && virtualDisplay != null) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			resizeVirtualDisplay(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		// Called before any other setup so the service is in the foreground even when the
		// signature check below stops onCreate early.
		startForegroundNotification();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setTheme(R.style.AppTheme);

		// A failed check returns before the wake lock, handlers, server, recorders and receivers
		// are created, leaving those fields null.
		if (!AppUtils.hasValidSignature(this))
			return;

		initService();
	}

	/**
	 * The part of the service start that runs once the signing certificate has been checked:
	 * the wake lock, the HTTP server, the USB monitor with its device filters, the settings, the
	 * media button and the saved audio input. A test calls it directly, since the check fails
	 * under Robolectric.
	 */
	public final void initService()
	{
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, USBCameraService.class.getCanonicalName());
			// With reference counting off, one release() drops the lock however many times
			// acquire() was called.
			wakeLock.setReferenceCounted(false);
		}

		handler = new Handler(Looper.getMainLooper());

		httpServer = new CameraHttpServer(this);
		// Both references point at this service; publishers created in addLivePublisher take their
		// status callback from activityRef, which routes them to the onLive* methods below.
		httpServer.serviceRef = new WeakReference<>(this);
		httpServer.activityRef = new WeakReference<>(this);

		// Load USB device filter XML resource
		XmlResourceParser parser = getResources().getXml(R.xml.device_filter);
		ArrayList list = new ArrayList();

		try {
			int eventType = parser.getEventType();
			// Walks the whole XML document and asks DeviceFilter.parse to build a filter for each
			// start tag; tags it cannot use come back null and are skipped.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					DeviceFilter filter = DeviceFilter.parse(this, parser);
					if (filter != null) {
						list.add(filter);
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.d("DeviceFilter", "XmlPullParserException", e);
		} catch (IOException e) {
			Log.d("DeviceFilter", "IOException", e);
		}

		List filterList = Collections.unmodifiableList(list);
		deviceManager = new CaptureSession(this, serviceObserver);

		ArrayList deviceFilters = deviceManager.deviceFilters;
		// Replaces any existing filters with the parsed ones, then appends one more fixed filter,
		// so the constructed filter always comes last in the list.
		deviceFilters.clear();
		deviceFilters.addAll(filterList);

		CaptureSession deviceHolder = deviceManager;
		DeviceFilter noopFilter = new DeviceFilter(-1, -1, 1, -1, -1, null, null, null, false);
		deviceHolder.deviceFilters.add(noopFilter);

		MotionDetection detector = motionDetector;
		detector.ownerRef = new WeakReference<>(this);
		cameraBusy = false;

		boolean emailFlag = prefs.getBoolean("mail_send_snapshot", false);
		labelVisible = emailFlag;

		keepAwake = prefs.getBoolean("mail_smtp_notify", false);
		showFps = prefs.getBoolean("disp_fps", false);
		// Location tracking for video metadata if enabled
		if (!prefs.getBoolean("exif_location", false) || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			exifLocation = false;
		} else {
			exifLocation = true;
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		addDeviceNameToFilename = prefs.getBoolean("add_device_name_on_filename_2", false);
		hardwareDecoder = prefs.getBoolean("use_hardware_decoder_uvc", true);
		boolean enableMic = prefs.getBoolean("enable_mic", false);
		micEnabled = enableMic;
		// Microphone capture has to be requested by the user, then it is gated by permission
		boolean mixWithUsb = prefs.getBoolean("mix_with_usb_audio", false) && enableMic;
		mixWithUsbAudio = mixWithUsb;

		boolean mixWithOutput = prefs.getBoolean("mix_with_output", false) && enableMic;
		autoStartProjection = mixWithOutput;

		// Without RECORD_AUDIO every microphone feature is turned off, and a toast is shown only
		// for each feature that had been turned on.
		if ((enableMic || mixWithUsb || mixWithOutput) && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (micEnabled) {
				micEnabled = false;
				Toast.makeText(this, (new StringBuilder()).append(getString(R.string.mic_permission)).append("\n").append(getString(R.string.mic_disable_by_permission)).toString(), Toast.LENGTH_LONG).show();
			}
			if (mixWithUsbAudio) {
				mixWithUsbAudio = false;
				Toast.makeText(this, (new StringBuilder()).append(getString(R.string.mix_with_usb_audio_failed)).append("\n").append(getString(R.string.mic_disable_by_permission)).toString(), Toast.LENGTH_LONG).show();
			}
			if (autoStartProjection) {
				autoStartProjection = false;
				Toast.makeText(this, (new StringBuilder()).append(getString(R.string.mix_with_output_failed)).append("\n").append(getString(R.string.mic_disable_by_permission)).toString(), Toast.LENGTH_LONG).show();
			}
		}
		fileSaver = new WatermarkOverlay(this);
		recorder = new CameraRecorder(this);
		// If recording separately, allocate a second encoder
		if (prefs.getBoolean("recording_separately", false)) {
			encoder = new CameraRecorder(this);
		}

		UVCCamera.nativeSetIgnoreJpegWarning(!prefs.getBoolean("mjpg_correction_2", false));

		h264Bypass = prefs.getBoolean("h264_bypass", false);
		hevcBypass = prefs.getBoolean("hevc_bypass", false);
		mjpgBypass = prefs.getBoolean("mjpg_bypass", false);

		// Runs after the bypass flags are loaded and the recorders exist.
		applyVideoOutputSettings();
		loadSettings();

		SharedPreferences pref2 = prefs;
		String overlayKey = pref2.getString("camera_overlay_camera2key", null);
		cameraOverlayKey = overlayKey;
		audioLevelMeter.attach(this);
		audioLevelMeterSecondary.attach(this);
		motionDetector.motionTimeout = prefs.getInt("motion_timeout", 15);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioManager audioManager = this.audioManager;
		if (audioManager != null) {
			Intent intent = new Intent(this, RemoteMediaButtonReceiver.class);
			intent.setAction(Intent.ACTION_MEDIA_BUTTON);
			// From API 31 a PendingIntent must state its mutability; older versions get flags 0.
			mediaButtonIntent = PendingIntent.getBroadcast(this, 0, intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
			audioManager.registerMediaButtonEventReceiver(mediaButtonIntent);
		}

		int savedAudioType = prefs.getInt("last_audio_input_device_type", 0);
		int savedAudioId = prefs.getInt("last_audio_input_device_id", -1);

		// Resolve saved audio input device by ID and type; fall back to the first TYPE_BUILTIN_MIC (type 15)
		AudioDeviceInfo resolvedDevice = null;
		// The lookup runs only when a device type and a non-negative id were saved and an
		// AudioManager exists; otherwise the field stays null and the default input is used.
		if (savedAudioType != 0 && savedAudioId >= 0) {
			AudioManager audioManager2 = this.audioManager;
			if (audioManager2 != null) {
				AudioDeviceInfo[] inputDevices = audioManager2.getDevices(AudioManager.GET_DEVICES_INPUTS);

				int deviceCount = inputDevices.length;
				int scanIndex = 0;
				for (; ;) {
					// Runs once the exact-match scan has found nothing: the first built-in mic
					// becomes the fallback, and the result stays null when there is none. With
					// saved id 7 and type 15 but no device 7, the first built-in mic is picked.
					if (scanIndex >= deviceCount) {
						for (AudioDeviceInfo candidate : inputDevices) {
							if (candidate.getType() == 15) { // 15 = TYPE_BUILTIN_MIC
								resolvedDevice = candidate;
								break;
							}
						}
						break;
					}
					AudioDeviceInfo candidate = inputDevices[scanIndex];

					// Both id and type must match, so a reattached device that now has a new id is
					// not matched here.
					if (candidate.getId() == savedAudioId && candidate.getType() == savedAudioType) {
						resolvedDevice = candidate;
						break;
					}
					++scanIndex;
				}
			}
		}

		audioInputDevice = resolvedDevice;
		IntentFilter filter = new IntentFilter();
		filter.addAction("_com.gallalio.android.usbdualcamera_ACTION_MEDIA_BUTTON_EVENT");
		LocalBroadcastManager.getInstance(this).registerReceiver(mediaButtonReceiver, filter);

		// Load file size split to 4 GB barrier
		fourGbLimit = prefs.getBoolean("four_gb_limit", true);
		// Load loop recording preferences
		loopRecording = prefs.getBoolean("loop_recording", false);
		loopRecordingMotion = prefs.getBoolean("loop_recording_motion", false);
		// Non-numeric text parses to 0 and negative values clamp to 0.
		int frameRate = AppUtils.parseIntOrDefault(0, prefs.getString("each_segment_length_video", "0"));
		frameRateMain = Math.max(0, frameRate);

		frameRate = AppUtils.parseIntOrDefault(0, prefs.getString("each_segment_length_motion", "0"));
		frameRateSecondary = Math.max(0, frameRate);
		long storageLimitMb = AppUtils.parseIntOrDefault(0, prefs.getString("space_limit", "0"));
		// A long shift, so a large preference value does not overflow 32 bits; the int read below
		// is cast to long before it is shifted for the same reason.
		mVideoEventWriteCount = storageLimitMb << 30;

		// Load storage space limits in GB for normal and motion recordings
		frameRate = AppUtils.parseIntOrDefault(0, prefs.getString("space_limit_motion", "0"));
		mLastStorageCheck = (long) frameRate << 30;

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Intent.ACTION_SHUTDOWN);
		// Receives ACTION_SHUTDOWN; it is unregistered unconditionally in onDestroy.
		registerReceiver(locationReceiver, filter1);
		// Called last, after its filter list and all preferences are in place.
		deviceManager.initialize();

	}

	@Override
	public final void onDestroy()
	{
		// Set before super.onDestroy so work already running elsewhere can see it.
		stopping = true;
		super.onDestroy();

		HandlerThread thread = cameraThread;
		if (thread != null) {
			// quitSafely lets messages already due on the Camera2 thread finish before the looper
			// stops; the handler reference is dropped with it.
			thread.quitSafely();
			cameraThread = null;
		}
		cameraHandler = null;

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaButtonReceiver);

		AudioManager manager = audioManager;
		if (manager != null) {
			PendingIntent intent = mediaButtonIntent;
			if (intent != null) {
				manager.unregisterMediaButtonEventReceiver(intent);
			}
		}

		// The battery receiver is unregistered only if it was created, because it is not
		// registered in onCreate.
		ServiceBroadcastReceiver receiver = mBatteryReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		unregisterReceiver(locationReceiver);

		CaptureSession deviceHolder = deviceManager;
		if (deviceHolder != null) {
			deviceHolder.release();
		}
		releaseCameras();

		// Queued on the executor so it runs after any work already submitted there; if execute
		// throws, for example because the executor no longer accepts tasks, the task runs inline
		// on this thread.
		CameraServiceTask task = new CameraServiceTask(this, 10);
		try {
			executor.execute(task);
		} catch (Exception e) {
			task.run();
		}
		// shutdown() stops new tasks but lets queued ones, including the task above, still run.
		executor.shutdown();
		overlayExecutor.shutdown();
		overlayExecutor2.shutdown();

		SharedPreferences pref = prefs;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("camera_overlay_camera2key", cameraOverlayKey);
		// commit() writes synchronously, so the key is saved before the service goes away.
		editor.commit();
		audioLevelMeter.detach(this);
		audioLevelMeterSecondary.detach(this);
		fileSaver.release();

		// Release foreground service notification
		stopForeground(true);

	}

	@Override
	public final void onLiveConnectFailed(LivePublisher liveEvent)
	{
		// Stops the publisher named by the event message and reports the failure; audio is stopped
		// and the status update sent only when no RTMP or SRT publishers remain.
		stopPublisher(liveEvent.url);
		showMessage(1, this, (new StringBuilder()).append(getString(R.string.rtmp_push_connect_failed)).append("\n").append(liveEvent.url).toString());

		CameraHttpServer httpServer = this.httpServer;
		if (httpServer.hasRtmpOrSrt()) {
			return;
		}
		stopAudioWhenIdle();
		sendStatusUpdate(9, -1);
	}

	@Override
	public final void onLiveConnected(LivePublisher liveEvent)
	{
		// Once a connection is up, audio capture starts and the server is given the current
		// sampleRate and channelCount before the retry limits are reset to 10 on each encoder.
		startAudioCapture();
		this.httpServer.setAudioFormat(sampleRate, channelCount);
		CameraHttpServer httpServer = this.httpServer;
		httpServer.avcEncoder.pendingSyncRequests = 10;
		httpServer.h264Encoder.failCount = 10;
		httpServer.hevcEncoder.pendingSyncRequests = 10;
		httpServer.av1Encoder.pendingSyncRequests = 10;
		sendStatusUpdate(7, -1);
		showMessage(1, this, getString(R.string.rtmp_push_started, liveEvent.url));
	}

	@Override
	public final void onLiveDisconnect(LivePublisher liveEvent)
	{
	}


	@Override
	public final void onLivePrepareReconnect(LivePublisher liveEvent)
	{
		// Only forwards a status code; the publisher handles the reconnect itself.
		sendStatusUpdate(10, -1);
	}


	@Override
	public final void onLiveWillReconnecting(LivePublisher liveEvent)
	{
		CameraHttpServer httpServer = this.httpServer;
		// The same setup as addLivePublisher, done again before a reconnect so the live size and
		// audio still match the current cameras.
		if (httpServer != null && hasAnyCamera()) {
			sendStatusUpdate(8, -1);
			startAudioCapture();
			configureLiveSize();
			httpServer.setAudioFormat(sampleRate, channelCount);
		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on every start as well as in onCreate.
		startForegroundNotification();
		// START_STICKY lets the system restart the service with a null intent, so intent is
		// checked before its action is read.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record".equals(action)) {
				toggleMotionRecording();
			} else if ("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_action_control_snapshot".equals(action)) {
				takeSnapshot(false);
			} else if ("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server".equals(action)) {
				CameraHttpServer httpServer = this.httpServer;
				// Acts as a toggle: a running server is stopped, a stopped one is started.
				if (httpServer.serverStarted) {
					httpServer.stopServer();
				} else {
					httpServer.startServer();
				}
			}
		}
		return START_STICKY;
	}

	public final boolean isRecordingSizeSupported()
	{
		boolean supported;

		// Determine the dimensions to check before delegating to CameraRecorder.isCodecSupported

		if (encoder == null || secondaryCamera == null || primaryCamera == null) {
			int previewWidth = getPreviewHeight();
			int previewHeight = getPreviewWidth();
			if (hasBothCameras() && !hasSaveTask()) {
				int layoutMode = displayMode - 1;
				if (layoutMode != 0) {
					if (layoutMode != 1) {
						supported = CameraRecorder.isEncoderSupported(this, previewWidth, previewHeight);
						return supported;
					} else {
						previewHeight *= 2;
					}
				} else {
					previewWidth *= 2;
				}
			}
			supported = CameraRecorder.isEncoderSupported(this, previewWidth, previewHeight);
			return supported;
		}

		supported = CameraRecorder.isEncoderSupported(this, getPreviewHeight(), getPreviewWidth());
		return supported;
	}

	public final void startUsbAudio(DeviceState deviceState, int bitResolution, int sampleRateHz, int channelCount) {
		// Guard: skip if second audio device is already running
		if (secondAudio != null) {
			return;
		}
		USBAudio openedAudio = new USBAudio(this);
		secondAudio = openedAudio;

		// Early-exit if audio open fails
		if (openedAudio.open(deviceState, false) != 0) {
			secondAudio = null;
			openedAudio.release();
			return;
		}
		openedAudio.setAudioCallback(audioCallback2);

		// Sync sample rate with primary audio if already opened
		if (usbAudio != null) {
			// When the primary USB audio is open, the second device copies its sample rate and
			// channel count so both streams line up; bit resolution 0 is passed on this path.
			secondAudio.startCapture(0, usbAudio.getSampleRate(), usbAudio.getChannelCount());
		} else {
			// Only reached when no primary audio exists; the closing and restarting flags are
			// cleared before capture starts.
			closing = false;
			isRestarting = false;

			AudioRecord audioRecord = null;
			// Attempt to query audio profiles for system mixing
			if (mixWithUsbAudio || autoStartProjection) {
				AudioProfile[] profiles = secondAudio.getCachedAudioInfo();
				if (profiles != null) {
					// Source code 2 is passed when output mixing is on, 0 otherwise; the
					// AudioRecord built here is only used to learn a rate and channel count that
					// fit the mixing source.
					int sources = autoStartProjection ? 2 : 0;
					audioRecord = AppUtils.createAudioRecordForProfiles(profiles, sources);
				}
			}

			// Fallback path: explicit bit resolution, sample rate, and channel count
			if (audioRecord == null) {
				// Default to 48 kHz when no rate is given and the device does not support it
				int effectiveRate = sampleRateHz == 0 && !secondAudio.supportsLowSampleRate() ? 48000 : sampleRateHz;
				secondAudio.startCapture(bitResolution, effectiveRate, channelCount);
			} else {
				// System-provided AudioRecord path — reads actual rate/channels from the system object
				boolean support16bit = secondAudio.supportsBitResolution(16);
				// The capture uses 16 bits when the device supports it, otherwise 0, at the sample
				// rate and channel count the AudioRecord reported.
				int bitRes = support16bit ? 16 : 0;
				int sRate = audioRecord.getSampleRate();
				secondAudio.startCapture(bitRes, sRate, audioRecord.getChannelCount());
			}

			// Release AudioRecord safely after pipeline is wired
			if (audioRecord != null) {
				try {
					// Released right after its rate and channels were read; a failure during
					// release is ignored.
					audioRecord.release();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public final void startCameraThread() {
		// Idempotent: the thread and handler are created once and reused until onDestroy quits the
		// thread and nulls both.
		if (cameraThread == null) {
			// Dedicated Camera2 thread
			HandlerThread thread0 = new HandlerThread("Camera2Run");
			cameraThread = thread0;
			thread0.start();
			Handler handler = new Handler(cameraThread.getLooper());
			cameraHandler = handler;
		}
	}

	public final boolean checkStoragePermission() {
		boolean granted;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Without WRITE_EXTERNAL_STORAGE, access still counts as granted when the app targets
			// Android 10 or later.
			granted = AppUtils.targetsAndroid10OrLater(this);
		} else {
			granted = true;
		}
		if (granted) {
			return true;
		}
		// When access is denied, the status update and the prompt are sent before false is
		// returned.
		sendStatusUpdate(33, -1);
		showMessage(1, this, getString(R.string.write_storage_permission_prompt));
		return false;
	}

	public final boolean configureLiveSize() {
		// Select live size based on dual-camera layout mode
		if (primaryCamera != null && secondaryCamera != null) {
			int width2;
			int height2;
			// width2 and height2 hold the height and the width (getPreviewHeight is the width, as
			// startRecorders reads it): layout 0 places the two previews side by side at twice
			// the width (as the frame callbacks join them), layout 1 stacks them at twice the
			// height, layout 2 keeps one preview size; any other mode returns false without
			// touching the server.
			switch (displayMode - 1) {
				case 0:
					width2 = getPreviewWidth();
					height2 = getPreviewHeight() * 2;
					break;
				case 1:
					width2 = getPreviewWidth() * 2;
					height2 = getPreviewHeight();
					break;
				case 2:
					width2 = getPreviewWidth();
					height2 = getPreviewHeight();
					break;
				default:
					return false;
			}
			// The result comes from the server's updateFormatConfig for the chosen size.
			return httpServer.updateFormatConfig(height2, width2);
		}
		// Single camera fallback
		return httpServer.updateFormatConfig(getPreviewHeight(), getPreviewWidth());
	}

	public final void openOverlayCamera() {
		// Needs camera permission, a saved overlay camera name and at least one camera; any miss
		// returns without doing anything.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
		if (TextUtils.isEmpty(cameraOverlayKey)) return;
		if (!hasAnyCamera()) return;

		WeakReference ref = previewViewRef;
		TextureView textureView = (TextureView) AppUtils.getReferent(ref);
		if (textureView != null) {
			// Close a Camera2 device that has no preview surface
			CameraDevice device = cameraDevice;
			if (device != null) {
				// A Camera2 device left open with no preview surface is closed, and its
				// ImageReader and request builder are dropped so a fresh session is built below.
				if (previewSurface == null) {
					try {
						device.close();
					} catch (Exception ignored) {
					}
					cameraDevice = null;
					if (imageReader != null) {
						synchronized (previewImageListener) {
							imageReader.close();
							imageReader = null;
						}
					}
					captureRequestBuilder = null;
				}
			}
			textureView.setVisibility(View.VISIBLE);
		} else {

			LevelMeter meter = audioLevelMeter;
			// Without a TextureView, the level meter is started if it is idle and the method
			// returns; if it is already running, execution falls through to the camera open below.
			if (!meter.running) {
				meter.start();
				return;
			}
		}

		if (cameraDevice == null) {
			// Camera list is enumerated lazily, the first time it is needed.
			if (cameraFormats.isEmpty()) {
				enumerateCameras();
			}
			try {
				CameraEntry camera = findCameraByName(cameraOverlayKey);
				if (camera != null) {
					String id = camera.id;
					List sizeList = null;
					// Failure to read the characteristics leaves sizeList null, so no camera is
					// opened.
					try {
						CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
						StreamConfigurationMap config = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
						if (config != null) {
							android.util.Size[] sizes = config.getOutputSizes(ImageFormat.YUV_420_888);
							if (sizes != null) {
								List sizeList2 = Arrays.asList(sizes);
								// YUV_420_888 output sizes are sorted with SortComparator before
								// selectPreviewSize picks one of them.
								Collections.sort(sizeList2, new SortComparator(2));
								sizeList = sizeList2;
							}
						}
					} catch (Exception ignored) {

					}

					if (sizeList != null) {
						android.util.Size preferredSize = selectPreviewSize(sizeList);
						if (preferredSize != null) {
							cameraWidth = preferredSize.getWidth();
							camera2Height = preferredSize.getHeight();
							showMessage(0, this, camera.name);
							startCameraThread();
							synchronized (cameraLock) {
								// openCamera reports through cameraStateCallback on
								// cameraHandler's thread, while this thread waits on cameraLock;
								// the call therefore blocks until that lock is notified, and must
								// not run on the Camera2 thread itself.
								cameraManager.openCamera(camera.id, notifier, cameraHandler);
								cameraLock.wait();
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void resetPendingState() {
		// Clears the pending flags and the format list together.
		serverStateSaved = false;
		savedServerRunning = false;
		savedServerOption = false;
		savedClientList = null;
	}

	public final boolean canMixMicWithUsbAudio() {
		// True only when the microphone is on, mixing with USB audio is on, the audio is not
		// closing, and an audio source exists.
		return micEnabled && mixWithUsbAudio && !closing && hasAudioSource();
	}

	public final void addLivePublisher(String url) {
		CameraHttpServer server = httpServer;
		// Nothing happens without a server or a camera.
		if (server == null || !hasAnyCamera()) return;

		sendStatusUpdate(8, -1);
		startAudioCapture();
		// Live size and audio parameters are set on the server before any publisher is created, so
		// a new publisher starts with the current format.
		configureLiveSize();
		CameraHttpServer server2 = httpServer;
		server2.setAudioFormat(sampleRate, channelCount);

		CameraHttpServer multiServer = httpServer;
		CopyOnWriteArrayList srtList = multiServer.srtPublishers;
		CopyOnWriteArrayList rtmpList = multiServer.rtmpPublishers;

		if (AppUtils.isRtmpUrl(url)) {
			// Check for duplicate RTMP publisher URLs
			Iterator iterator = rtmpList.iterator();
			// A URL that already has a publisher returns at once, so calling twice with the same
			// RTMP URL starts only one stream.
			while (true) {
				if (!iterator.hasNext()) {
					RTMPPublisher publisher = new RTMPPublisher();
					Reference activityRef = multiServer.activityRef;
					if (activityRef != null) {
						// The publisher gets a weak reference to whatever activityRef holds, which
						// onCreate set to this service; a cleared referent gives a weak reference
						// to null.
						IStatusCallback callbackRef = (IStatusCallback) activityRef.get();
						publisher.callbackRef = new WeakReference<>(callbackRef);
					}
					rtmpList.add(publisher);
					publisher.startPublish(url);
					publisher.reportConnected();
					return;
				}
				RTMPPublisher existing = (RTMPPublisher) (iterator.next());
				if (url.equals(existing.url)) {
					return;
				}
			}
		} else if (AppUtils.isSrtUrl(url)) {
			// Check for duplicate SRT publisher URLs
			Iterator iterator = srtList.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					SRTPublisher publisher = new SRTPublisher();
					Reference activityRef = multiServer.activityRef;
					if (activityRef != null) {
						IStatusCallback callbackRef = (IStatusCallback) activityRef.get();
						publisher.callbackRef = new WeakReference<>(callbackRef);
					}
					srtList.add(publisher);
					// SRT publishers also receive the server's configured size, its SRT format and
					// its stream size when they start.
					publisher.startPublish(url, multiServer.configWidth, multiServer.configHeight, multiServer.srtFormat, multiServer.audioSampleRate, multiServer.audioChannels);
					publisher.reportConnected();
					return;
				}
				SRTPublisher existing = (SRTPublisher) (iterator.next());
				if (url.equals(existing.url)) {
					return;
				}
			}
		}
	}

    /*
     * Runs as an Android service that holds the USB cameras, a Camera2 device, a screen-capture
     * pipeline, two recorders, a streaming server and the audio capture, and keeps a notification with
     * controls for them. Screens attach their TextureViews and VU meters only through weak references
     * and detach them with unbindViews, so the service can keep recording or streaming with no view
     * bound. Recording runs startRecording, then a one-second timer and a status runnable, then
     * stopRecording and stopRecorders. Screen capture draws a MediaProjection virtual display into a
     * RendererHolder, which feeds the overlay view and an ImageReader. When the last recorder or
     * publisher stops, stopAudioWhenNoNeed decides whether audio capture can end.
     */

    /**
     * The primary recorder is always replaced with a new one, even when it was idle, but the
     * secondary one is replaced only if it was recording. Stopped file names are joined, for
     * example "a.mp4, b.mp4", and shown in one toast. No toast appears when neither recorder was
     * recording.
     */
    public final void stopRecorders(boolean silent) {
        StringBuilder builder = new StringBuilder(255);
        CameraRecorder recorder = this.recorder;
        if (recorder.recording) {
            String fileName = recorder.outputPath;
            DocumentFile output = (DocumentFile) recorder.source;
            builder.append(fileName);
            // The stop task gets the old output and an index, 0 for the primary and 1 for the
            // secondary, so it can finish that file after this recorder object has been replaced.
            this.recorder.stop(new RecordStopTask(this, silent, output, 0));
        }
        this.recorder = new CameraRecorder(this);
        CameraRecorder second = this.encoder;
        if (second != null && second.recording) {
            String fileName = second.outputPath;
            DocumentFile output = (DocumentFile) second.source;
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(fileName);
            this.encoder.stop(new RecordStopTask(this, silent, output, 1));
            this.encoder = new CameraRecorder(this);
        }
        if (builder.length() == 0) {
            return;
        }
        String s = builder.toString();
        showMessage(1, this, getString(com.gallalio.android.usbdualcamera.R.string.save) + "\"" + s + "\"");
    }

    /**
     * True only while capture is enabled, automatic projection is allowed, no restart is in
     * progress and a projection exists.
     */
    public final boolean isScreenCaptureActive() {
        return micEnabled && autoStartProjection && !isRestarting && mediaProjection != null;
    }

    /**
     * Returns true and reports status 0 if recording is already running, so repeated calls are
     * harmless. Otherwise it reports status 1 and returns false on any failed check. The audio
     * buffer is reset before the readiness check, so even a refused start empties it.
     */
    public final boolean startRecording(boolean motion) {
        if (isRecording()) {
            sendStatusUpdate(0, -1);
            return true;
        }
        if (!checkStoragePermission()) {
            sendStatusUpdate(1, -1);
            return false;
        }
        synchronized (this.mixRingBuffer) {
            GrowableByteBuffer buffer = this.mixRingBuffer;
            buffer.offset = 0;
            buffer.length = 0;
            // Shrink a buffer that has grown past its initial size
            if (buffer.data.length > 8192) {
                buffer.data = new byte[8192];
                buffer.shared = false;
            }
        }
        if (!hasAnyCamera()) {
            sendStatusUpdate(1, -1);
            return false;
        }
        // Cleared before the recorders start, so a flag left from an earlier session cannot affect
        // the new one.
        recordingInterrupted = false;
        startAudioCapture();
        this.recordingMotion = motion;
        if (startRecorders(motion)) {
            recordedBytes = 0L;
            maxFileBytes = 0L;
            // Cancels any timer left from an earlier session, so two timers never count
            // recordSeconds at once.
            Timer timer = this.recordTimer;
            if (timer != null) {
                timer.cancel();
                this.recordTimer.purge();
                this.recordTimer = null;
            }
            recordSeconds = 0;
            (this.recordTimer = new Timer(true)).schedule(new CameraTickTask(this, motion), 1000L, 1000L);
            Handler handler = this.handler;
            if (handler != null) {
                // The first status update is posted half a second after start; a restart from
                // outside the chain (next segment) drops the pending one, so one status chain runs
                // (the 4 GB split restarts from within the chain, which then ends: CameraServiceTask 13).
                handler.removeCallbacks(recordStatusRunnable);
                handler.postDelayed(recordStatusRunnable, 500L);
            }
            // The motion flag chooses which loop setting applies: loopRecordingMotion for
            // motion-triggered recording, loopRecording otherwise.
            if (motion ? loopRecordingMotion : loopRecording) {
                openRecordingFile(motion);
            }
            sendStatusUpdate(0, -1);
            return true;
        }
        sendStatusUpdate(1, -1);
        return false;
    }

    /**
     * Registers the overlay view's surface with the renderer. It does nothing without a renderer
     * or a live view. The Surface is created once, at the overlay capture size, and reused later.
     * If the view's SurfaceTexture is not yet available, nothing is registered and status 28 is
     * not reported.
     */
    public final void attachOverlaySurface() {
        if (rendererHolder != null) {
            TextureView view = (TextureView) AppUtils.getReferent(overlayViewRef);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                if (overlaySurface == null) {
                    SurfaceTexture surfaceTexture = view.getSurfaceTexture();
                    if (surfaceTexture != null) {
                        surfaceTexture.setDefaultBufferSize(overlayWidth, overlayHeight);
                        overlaySurface = new Surface(surfaceTexture);
                    }
                }
                Surface surface = overlaySurface;
                if (surface != null) {
                    // The surface's hashCode is its key in the renderer holder, so adding the same
                    // surface again uses the same key.
                    rendererHolder.addSurface(surface.hashCode(), overlaySurface, false);
                    sendStatusUpdate(28, -1);
                }
            }
        }
    }

    /**
     * True when either a camera or the screen capture is active.
     */
    public final boolean isCapturing() {
        return hasAnyCamera() || isScreenCaptureActive();
    }

    /**
     * Requires overlay mode and a ready service. An existing renderer is only reattached to the
     * view. Otherwise a new pipeline is built only when a projection exists and none was started
     * before. If the projection is missing or the pipeline was already started, status 30 is
     * reported. With a projection but no live view, nothing happens.
     */
    public final void startScreenOverlay() {
        if (screenCaptureActive && hasAnyCamera()) {
            if (rendererHolder != null) {
                attachOverlaySurface();
                return;
            }
            if (mediaProjection != null && !projectionStarted) {
                View view = (TextureView) AppUtils.getReferent(overlayViewRef);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int widthPixels = displayMetrics.widthPixels;
                    int heightPixels = displayMetrics.heightPixels;
                    screenWidth = widthPixels;
                    screenHeight = heightPixels;
                    // Scale the capture down to half the maximum video width, keeping the aspect ratio
                    int maxWidth = getOutputWidth() >> 1;
                    if (widthPixels > maxWidth) {
                        // Worked example: with a 1080×2340 display and a maximum video width of
                        // 1920, maxWidth is 960. The ratio is 1080/2340, about 0.4615, so the
                        // height becomes about 2080 and the aspect ratio is kept.
                        heightPixels = (int) (maxWidth / ((float) widthPixels / heightPixels));
                        widthPixels = maxWidth;
                    }
                    overlayWidth = widthPixels;
                    overlayHeight = heightPixels;
                    // The renderer is built at the scaled size before the virtual display exists,
                    // so its input surface is ready to receive frames.
                    rendererHolder = new RendererHolder(widthPixels, heightPixels, null);
                    attachOverlaySurface();
                    startForegroundNotification();
                    (overlayImageReader = ImageReader.newInstance(overlayWidth, overlayHeight, 1, 2)).setOnImageAvailableListener(overlayImageListener, cameraHandler);
                    rendererHolder.addSurface(overlayImageReader.hashCode(), overlayImageReader.getSurface(), false);
                    projectionStarted = true;
                    // The virtual display draws straight into the renderer's input surface, at the
                    // scaled size and the real display density.
                    virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCaptureOverlay", overlayWidth, overlayHeight, displayMetrics.densityDpi, 16,
                            rendererHolder.getSurface(), null, null);
                    sendStatusUpdate(28, -1);
                    return;
                }
            } else {
                sendStatusUpdate(30, -1);
            }
        }
    }

    /**
     * Builds the notification whose tap opens MainActivity. On API 26 and later the channel is
     * created only if it does not yet exist, with lights and vibration off. Record, server and
     * snapshot buttons are added only when the service is ready. Their icons and labels follow the
     * current recording and server state, so the notification must be rebuilt whenever that state
     * changes.
     */
    public final Notification buildNotification(String title, String text) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setClass(this, MainActivity.class);
        intent.setFlags(874512384);
        int sdkInt = Build.VERSION.SDK_INT;
        int pendingFlags;
        // Pending intent flags are nonzero only from API 31 on.
        if (sdkInt >= 31) {
            pendingFlags = 201326592;
        } else {
            pendingFlags = 0;
        }
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, pendingFlags);
        if (sdkInt >= 26) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            if ((sdkInt >= 26 ? manager.getNotificationChannel("usb_dual_camera_default_id") : null) == null) {
                String string = getString(com.gallalio.android.usbdualcamera.R.string.app_name);
                NotificationChannel channel = new NotificationChannel("usb_dual_camera_default_id", string, 3);
                channel.enableLights(false);
                channel.enableVibration(false);
                // The importance is changed after the channel is constructed and before it is
                // registered, so the registered value is the one set here.
                channel.setImportance(2);
                if (sdkInt >= 26) {
                    manager.createNotificationChannel(channel);
                }
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "usb_dual_camera_default_id");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(activity);
        int smallIcon = isRecording() ? com.gallalio.android.usbdualcamera.R.drawable.ic_notify_app_rec
                : com.gallalio.android.usbdualcamera.R.drawable.ic_notify_app;
        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setPriority(1);
        notificationBuilder.setOngoing(true);
        // The three PendingIntents share request code 0 but carry different actions, so Android
        // keeps them as separate intents that each reach this service.
        if (hasAnyCamera()) {
            Intent recordIntent = new Intent("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_action_control_record");
            recordIntent.setClass(this, USBCameraService.class);
            PendingIntent recordService = PendingIntent.getService(this, 0, recordIntent, pendingFlags);
            Intent serverIntent = new Intent("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server");
            serverIntent.setClass(this, USBCameraService.class);
            PendingIntent serverService = PendingIntent.getService(this, 0, serverIntent, pendingFlags);
            Intent snapshotIntent = new Intent("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_action_control_snapshot");
            snapshotIntent.setClass(this, USBCameraService.class);
            PendingIntent snapshotService = PendingIntent.getService(this, 0, snapshotIntent, pendingFlags);
            // The expanded text has one line for a started server and one for RTMP pushing, joined
            // by "\r\n". If neither applies, the trimmed text is empty.
            if (httpServer != null) {
                StringBuilder builder = new StringBuilder(256);
                if (httpServer.serverStarted) {
                    builder.append(getString(com.gallalio.android.usbdualcamera.R.string.server_start));
                }
                if (httpServer.isRtmpConnected()) {
                    if (builder.length() > 0) {
                        builder.append("\r\n");
                    }
                    builder.append(getString(com.gallalio.android.usbdualcamera.R.string.rtmp_pushing));
                }
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(builder.toString().trim());
                notificationBuilder.setStyle(style);
            }
            int recordIcon = isRecording() ? com.gallalio.android.usbdualcamera.R.drawable.ic_notify_record_stop
                    : com.gallalio.android.usbdualcamera.R.drawable.ic_notify_record;
            String string = getString(isRecording() ? com.gallalio.android.usbdualcamera.R.string.stop
                    : com.gallalio.android.usbdualcamera.R.string.record);
            NotificationCompat.Action recordAction = new NotificationCompat.Action(recordIcon, string, recordService);
            notificationBuilder.addAction(recordAction);
            int serverIcon = httpServer != null && httpServer.serverStarted ? com.gallalio.android.usbdualcamera.R.drawable.ic_notify_server_off
                    : com.gallalio.android.usbdualcamera.R.drawable.ic_notify_server;
            String string1 = getString(com.gallalio.android.usbdualcamera.R.string.server);
            notificationBuilder.addAction(new NotificationCompat.Action(serverIcon, string1, serverService));
            String string2 = getString(com.gallalio.android.usbdualcamera.R.string.snapshot);
            notificationBuilder.addAction(new NotificationCompat.Action(com.gallalio.android.usbdualcamera.R.drawable.ic_notify_snapshot, string2, snapshotService));
        }
        Notification notification = notificationBuilder.build();
        // Assigned after build(), so it replaces every flag the builder set.
        notification.flags = 98;
        return notification;
    }


    /**
     * The capture thread is only told to stop through its running flag. It is not joined, so it
     * may still be finishing its last read when this returns.
     */
    public final void stopAudioCapture() {
        AudioCapture thread = this.audioMixer;
        if (thread != null) {
            thread.running = false;
        }
        this.audioMixer = null;
        AudioRecord record = this.micRecord;
        if (record != null) {
            // A failing stop is ignored. The finally block still releases the recorder and clears
            // the field, so a broken AudioRecord is never reused.
            try {
                record.stop();
            } catch (Exception e) {} finally {
                this.micRecord.release();
                this.micRecord = null;
            }
        }
        synchronized (lock) {
            AudioRecord outputRecord = this.audioRecord;
            // The output capture is stopped under lock but not released or set to null. Because
            // the field stays set, stopScreenCapture keeps the projection that feeds it.
            if (outputRecord != null && outputRecord.getRecordingState() != 1) {
                this.audioRecord.stop();
                Log.d("AudioMix", "stop capture Audio Output");
            }
        }
        // Both VU meters are reset to zero so they do not freeze at the last level.
        VUMeterView view = (VUMeterView) AppUtils.getReferent(leftMeterRef);
        if (view != null) {
            view.setLevels(0, 0);
        }
        VUMeterView view1 = (VUMeterView) AppUtils.getReferent(rightMeterRef);
        if (view1 != null) {
            view1.setLevels(0, 0);
        }
    }

    /**
     * Ignored unless the id matches the current binding. It always removes the meter references;
     * the cameras' frame callbacks stay, as they feed the recording, streams, pushes and motion
     * detection, which go on without a screen and while it swaps its views. Audio playback is
     * switched off here unless background playback is allowed.
     * With releaseViews, it also hides and forgets both TextureViews, rebuilds the overlay
     * registration and closes the Camera2 device. previewBound is cleared in every matching call.
     */
    public final void releaseCamerasFor(int id, boolean releaseViews) {
        if (bindingId != id) {
            return;
        }
        bindingId = 0;
        if (!prefs.getBoolean("background_audio_playback", true)) {
            audioPlaybackEnabled = false;
        }
        Reference leftMeter = this.leftMeterRef;
        if (leftMeter != null) {
            leftMeter.clear();
        }
        this.leftMeterRef = null;
        Reference rightMeter = this.rightMeterRef;
        if (rightMeter != null) {
            rightMeter.clear();
        }
        this.rightMeterRef = null;
        if (releaseViews) {
            View view = (TextureView) AppUtils.getReferent(previewViewRef);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            Reference reference = previewViewRef;
            if (reference != null) {
                reference.clear();
            }
            previewViewRef = null;
            View view1 = (TextureView) AppUtils.getReferent(overlayViewRef);
            if (view1 != null) {
                view1.setVisibility(View.GONE);
            }
            Reference reference1 = overlayViewRef;
            if (reference1 != null) {
                reference1.clear();
            }
            overlayViewRef = null;
            // The overlay surface is released and then attached again. Because overlayViewRef was
            // just set to null, no view surface is added back, and the renderer keeps only its
            // other outputs.
            if (rendererHolder != null) {
                releaseOverlaySurface();
                attachOverlaySurface();
            }
            // onCameraClosed is called only if a Camera2 device was actually open.
            CameraDevice device = cameraDevice;
            if (device != null) {
                try {
                    device.close();
                } catch (Exception e) {}
                cameraDevice = null;
                if (imageReader != null) {
                    // Closing while holding the listener's monitor keeps the close and the null
                    // assignment in one step, as seen by any code synchronized on that listener.
                    synchronized (previewImageListener) {
                        imageReader.close();
                        imageReader = null;
                    }
                }
                captureRequestBuilder = null;
                Surface surface = previewSurface;
                if (surface != null) {
                    surface.release();
                    previewSurface = null;
                }
                onCameraClosed();
            }
        }
        audioActive = false;
    }

    /**
     * True if the server has viewers or is pushing over RTMP or SRT. Always false without a
     * server.
     */
    public final boolean isStreaming() {
        CameraHttpServer server = this.httpServer;
        if (server == null) {
            return false;
        }
        return server.hasStreamClients() || this.httpServer.isRtmpConnected() || this.httpServer.isSrtConnected();
    }

    /**
     * Stops audio capture only when neither recorder is busy and the server needs no audio, has no
     * audio clients and is not pushing RTMP.
     */
    public final void stopAudioWhenIdle() {
        if (!recorder.isAudioRecording()) {
            CameraRecorder second = this.encoder;
            if (second == null || !second.isAudioRecording()) {
                CameraHttpServer server = this.httpServer;
                if (!server.needsAudioEncode() && server.opusClients.isEmpty() && !this.httpServer.isRtmpConnected()) {
                    stopAudioCapture();
                    Log.d("Audio", "stopAudioWhenNoNeed !");
                }
            }
        }
    }

    /**
     * True if either recorder exists and is recording.
     */
    public final boolean isRecording() {
        CameraRecorder recorder = this.recorder;
        if (recorder == null || !recorder.recording) {
            CameraRecorder second = this.encoder;
            if (second == null || !second.recording) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the Camera2 resources, resets the camera frame counter and hides the preview view.
     * Unlike unbindViews, it does not call onCameraClosed.
     */
    public final void closeCamera2() {
        CameraDevice device = cameraDevice;
        if (device != null) {
            try {
                device.close();
            } catch (Exception e) {}
            cameraDevice = null;
        }
        if (imageReader != null) {
            synchronized (previewImageListener) {
                imageReader.close();
                imageReader = null;
            }
        }
        captureRequestBuilder = null;
        audioLevelMeter.reset();
        Surface surface = previewSurface;
        if (surface != null) {
            surface.release();
            previewSurface = null;
        }
        View view = (TextureView) AppUtils.getReferent(previewViewRef);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public final boolean hasSaveTask() {
        return encoder != null;
    }

    /**
     * After the publishers stop, it releases the encoders that nothing still needs, then reports
     * status 7 if any streaming remains, or ends audio capture if it can and reports status 9.
     */
    public final void stopPublisher(String url) {
        CameraHttpServer server = this.httpServer;
        if (server == null) {
            return;
        }
        StreamEncoder av1Encoder = server.av1Encoder;
        com.gallalio.android.Adts.Encoder encoder = server.aacEncoder;
        CopyOnWriteArrayList srtPublishers = server.srtPublishers;
        CopyOnWriteArrayList rtmpPublishers = server.rtmpPublishers;
        search: {
            // A null url stops every publisher, otherwise only the matching one
            if (url == null) {
                for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) rtmpPublishers) {
                    publisher.stopPublish();
                }
                rtmpPublishers.clear();
                for (SRTPublisher publisher : (CopyOnWriteArrayList<SRTPublisher>) srtPublishers) {
                    publisher.reset();
                }
                srtPublishers.clear();
            } else if (AppUtils.isSrtUrl(url)) {
                Iterator iterator = srtPublishers.iterator();
                SRTPublisher publisher;
                // Stops at the first publisher whose URL matches. If none matches, break search
                // skips the removal, so no other publisher is touched.
                do {
                    if (!iterator.hasNext()) {
                        break search;
                    }
                    publisher = (SRTPublisher) iterator.next();
                } while (!url.equals(publisher.url));
                // The match is removed from the list before it is stopped, so other code reading
                // the list no longer finds it.
                srtPublishers.remove(publisher);
                publisher.reset();
            } else if (AppUtils.isRtmpUrl(url)) {
                Iterator iterator = rtmpPublishers.iterator();
                RTMPPublisher publisher;
                do {
                    if (!iterator.hasNext()) {
                        break search;
                    }
                    publisher = (RTMPPublisher) iterator.next();
                } while (!url.equals(publisher.url));
                rtmpPublishers.remove(publisher);
                publisher.stopPublish();
            }
        }
        if (rtmpPublishers.isEmpty() && srtPublishers.isEmpty()) {
            // While the server runs, keep the encoders its clients still need
            if (server.serverStarted) {
                if (!server.needsAudioEncode()) {
                    encoder.close();
                }
                if (!server.needsAvc()) {
                    server.stopAvcEncoders();
                }
                if (!server.needsHevc()) {
                    server.stopHevcEncoder();
                }
                if (!server.needsAv1() && av1Encoder.isRunning()) {
                    av1Encoder.stop();
                }
            } else {
                encoder.close();
                server.stopAvcEncoders();
                server.stopHevcEncoder();
                if (av1Encoder.isRunning()) {
                    av1Encoder.stop();
                }
            }
        }
        if (isStreaming()) {
            sendStatusUpdate(7, -1);
            return;
        }
        stopAudioWhenIdle();
        sendStatusUpdate(9, -1);
    }

    /**
     * Both conditions are needed: the server must be marked started and its thread still running.
     */
    public final boolean isServerAlive() {
        CameraHttpServer server = this.httpServer;
        return server.serverStarted && server.serverThread.isAlive();
    }

    /**
     * Timer and status updates are stopped before the recorders, so no tick runs against a
     * recorder that is being replaced. Audio is then stopped only if nothing else needs it, and
     * status 1 is always reported, even when nothing was recording.
     */
    public final void stopRecording(boolean silent) {
        Timer timer = this.recordTimer;
        if (timer != null) {
            timer.cancel();
            this.recordTimer.purge();
            this.recordTimer = null;
        }
        recordSeconds = 0;
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(recordStatusRunnable);
        }
        if (isRecording()) {
            stopRecorders(silent);
        }
        stopAudioWhenIdle();
        sendStatusUpdate(1, -1);
    }

    /**
     * When disable is true, all three bypass flags are forced off. Otherwise each flag is read
     * from preferences, defaulting to false.
     */
    public final void loadBypassSettings(boolean disable) {
        if (disable) {
            h264Bypass = false;
            hevcBypass = false;
            mjpgBypass = false;
            return;
        }
        h264Bypass = prefs.getBoolean("h264_bypass", false);
        hevcBypass = prefs.getBoolean("hevc_bypass", false);
        mjpgBypass = prefs.getBoolean("mjpg_bypass", false);
    }

    public final void applyVolumeLimit() {
        // Cap the media volume at 30 percent while USB audio is played back
        if (audioActive && audioPlaybackEnabled && (usbAudio != null || secondAudio != null) && prefs.getBoolean("audio_volume_limit", true)) {
            AudioManager manager = audioManager;
            if (manager != null) {
                int streamMaxVolume = manager.getStreamMaxVolume(3);
                if (audioManager.getStreamVolume(3) * 100 / streamMaxVolume > 30) {
                    int volume = streamMaxVolume * 30 / 100;
                    audioManager.setStreamVolume(3, volume, 0);
                }
            }
        }
    }

    /**
     * Tears the capture pipeline down in a fixed order: first the virtual display, then the
     * projection, then the renderer, then the overlay reader. Each step checks for null, so
     * repeated calls are harmless. The renderer holder is set to null, so a later
     * startScreenCapture builds a new pipeline.
     */
    public final void releaseScreenCapture() {
        screenCaptureActive = false;
        VirtualDisplay display = virtualDisplay;
        if (display != null) {
            // The display's surface is detached before release, so the display stops drawing into
            // a renderer that is about to be freed.
            display.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        MediaProjection projection = this.mediaProjection;
        // The projection is kept while it still captures the audio output
        if (projection != null && audioRecord == null) {
            projection.unregisterCallback(projectionCallback);
            this.mediaProjection.stop();
            this.mediaProjection = null;
        }
        AbstractRendererHolder holder = this.rendererHolder;
        if (holder != null) {
            // All outputs are removed from the renderer before it is released.
            holder.removeSurfaceAll();
            this.rendererHolder.release();
            this.rendererHolder = null;
        }
        if (overlayImageReader != null) {
            // Closed while holding the listener's monitor, matching how closeCamera2 handles the
            // preview reader.
            synchronized (overlayImageListener) {
                overlayImageReader.close();
                overlayImageReader = null;
            }
        }
        audioLevelMeterSecondary.reset();
        releaseOverlaySurface();
        View view = (TextureView) AppUtils.getReferent(overlayViewRef);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * True when each camera of a pair records to its own file through the second recorder. The
     * combined frame then only serves the stream and the snapshots, and each recorder takes its
     * camera's own audio unmixed.
     */
    public final boolean isDirectEncoding() {
        return encoder != null && primaryCamera != null && secondaryCamera != null;
    }

    /**
     * True while the cameras' output rotation turns the frame on its side (Surface.ROTATION_90 or
     * ROTATION_270). As the callers read it, getPreviewHeight is then the stored height and
     * getPreviewWidth the stored width; at ROTATION_0 and ROTATION_180 getPreviewHeight is the
     * frame's width, e.g. 640 for a 640x480 camera.
     */
    public final boolean isCameraBusy() {
        final int rotation = getCameraFormat();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * Width of the frame the service outputs (getPreviewHeight, the frame's width as the callers
     * read it): with two cameras side by side (layout 0 of displayMode - 1, as startRecorders
     * sizes it) it is twice that, otherwise that.
     */
    public final int getOutputWidth() {
        if (hasBothCameras() && (displayMode - 1) == 0) {
            return getPreviewHeight() * 2;
        }
        return getPreviewHeight();
    }

    /**
     * Height of the frame the service outputs (getPreviewWidth, the frame's height): with two
     * cameras one above the other (layout 1) it is twice that, otherwise that.
     */
    public final int getOutputHeight() {
        if (hasBothCameras() && (displayMode - 1) == 1) {
            return getPreviewWidth() * 2;
        }
        return getPreviewWidth();
    }

    /**
     * Stops what the service writes to: motion detection, the recorders without the saved-file
     * toast, the push destinations and the HTTP server.
     */
    public final void releaseOutputs() {
        stopMotionDetection();
        stopRecording(true);
        stopPublisher(null);
        final CameraHttpServer server = httpServer;
        if (server != null && server.serverStarted) {
            server.stopServer();
        }
    }

    /**
     * Releases what the service reads from apart from the UVC cameras, which the executor task
     * closes: the microphone and playback capture, both USB audio devices, the Camera2 overlay
     * camera and the screen capture.
     */
    public final void releaseInputs() {
        stopAudioCapture();
        stopOutputRecord();
        final USBAudio audio = usbAudio;
        if (audio != null) {
            closeDevice(audio.getUsbDevice());
        }
        final USBAudio audio2 = secondAudio;
        if (audio2 != null) {
            closeDevice(audio2.getUsbDevice());
        }
        closeCamera2();
        releaseScreenCapture();
    }

    /**
     * Called when a camera fails to open in startCameraPipeline: the cached list of common sizes
     * is dropped, so that the next open builds it again from the cameras that are left.
     */
    public final void resetPipeline() {
        frameBuffers = null;
    }

    /**
     * Runs after releaseCamerasFor has closed the Camera2 overlay camera: its frame counter starts
     * over, as closeCamera2 does.
     */
    public final void onCameraClosed() {
        audioLevelMeter.reset();
    }

    /**
     * Takes a recording progress report: the elapsed seconds and the bytes written so far are kept
     * for formatElapsedTime and the notification, and the status goes to the listeners unless the
     * report is silent.
     */
    public final void onRecordProgress(int status, int cameraIndex, int seconds, long bytes, boolean silent) {
        recordSeconds = seconds;
        recordedBytes = bytes;
        if (!silent) {
            sendStatusUpdate(status, cameraIndex);
        }
    }
}
