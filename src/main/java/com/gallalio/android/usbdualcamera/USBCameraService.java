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

import android.app.PendingIntent;
import android.app.Service;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Surface;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.AdViewBase;
import unnamed.ArrayMapCompat;
import unnamed.ArrayMapIterator;
import unnamed.ArrayMapValues;
import unnamed.AuxController;
import unnamed.BoundedPool;
import unnamed.CameraServiceBase;
import unnamed.ChannelCallback;
import unnamed.CompositeBridge;
import unnamed.DeviceState;
import unnamed.FrameSink;
import unnamed.FrameSize;
import unnamed.GpsLocationListener;
import unnamed.GrowableByteBuffer;
import unnamed.IndexedCallback;
import unnamed.IndexedTask;
import unnamed.ListUtils;
import unnamed.LocalBinder;
import unnamed.MediaHelper;
import unnamed.MultiRoleHandler;
import unnamed.NamedSource;
import unnamed.OutputChannel;
import unnamed.RecordingSession;
import unnamed.ScreenCallback;
import unnamed.ServiceAction;
import unnamed.ServiceListener;
import unnamed.ServiceNotifier;
import unnamed.ServiceObserver;
import unnamed.ServiceWorker;
import unnamed.SinkRegistry;
import unnamed.StatusListener2;
import unnamed.StringUtils;
import unnamed.SwitchableRunnable;
import unnamed.TaggedHolder;
import unnamed.UsbCameraFrameCallback;
import unnamed.UsbDeviceMonitor;

/**
 * Most fields are public and mutable, and are read and written both through the static accessors
 * below and by helper objects built with this instance, so a field's value may change outside the
 * methods shown here.
 */
public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener2 {
    /**
     * Static, so it is shared by every instance; keys come from deviceKey and describeDevice reads
     * the count with a default of 0.
     */
    public static final SparseIntArray deviceIdCounts = new SparseIntArray();
    /**
     * Locale.US keeps the digits and separators the same whatever the device locale is; the
     * pattern ends in four S letters, so milliseconds are zero-padded to four digits.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    public static final BoundedPool POOL = new BoundedPool(8);
    public MultiRoleHandler broadcastManager;
    public MultiRoleHandler encoderConfig;
    public ServiceListener serviceListener;
    public AdViewBase mainWorker;
    public AdViewBase subWorker;
    public LocationManager locationManager;
    public ArrayList cachedList;
    public SharedPreferences prefs;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public HandlerThread cameraThread;
    public AudioTrack audioTrack;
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
    public ImageReader secondImageReader;
    public WeakReference previewTargetRef;
    public WeakReference secondPreviewTargetRef;
    public Surface captureSurface;
    public Surface secondCaptureSurface;
    public CaptureRequest.Builder requestBuilder;
    public AudioManager audioManager;
    public USBAudio secondAudio;
    public PendingIntent pendingIntent;
    public AudioTrack secondAudioTrack;
    public AudioDeviceInfo secondAudioOutputDevice;
    public SimpleDateFormat dateFormat;
    public ByteBuffer audioBuffer;
    public ByteBuffer secondAudioBuffer;
    public PowerManager.WakeLock wakeLock;
    public UsbDeviceMonitor deviceManager;
    /**
     * applyCameraSize replaces this and secondaryCamera with newly connected instances and
     * compares by identity to decide which slot it is rebuilding, so both must be non-null before
     * that method runs.
     */
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public AuxController auxController;
    public SuperCamera superCamera;
    public OutputChannel primaryOutput;
    public OutputChannel secondaryOutput;
    public RecordingSession recordingSession;
    public AudioRecord audioRecord;
    public MediaHelper mediaHelper;
    public Timer timer;
    public AudioRecord secondAudioRecord;
    public ServiceWorker serviceWorker;
    public AudioRecord thirdAudioRecord;
    public MediaProjection mediaProjection;
    public ByteBuffer frameByteBuffer;
    public RendererHolder rendererHolder;
    public StaticLayout textLayout;
    public Future future;
    public AudioDeviceInfo recordDevice;
    public StaticLayout secondTextLayout;
    public Future secondFuture;
    public WeakReference callbackRef;
    public WeakReference secondCallbackRef;
    /**
     * Clamps to at least 1359, so a negative or small hashCode still yields a positive, non-zero
     * id; for example a hashCode of -5 gives 1359.
     */
    public final int notificationId = Math.max(hashCode(), 1359);
    public boolean audioEnabled4 = false;
    public boolean audioEnabled5 = false;
    public boolean hevcBypass = false;
    public boolean h264Bypass = false;
    public boolean mjpgBypass = false;
    public boolean hardwareDecoder = true;
    /**
     * These 640x480 defaults are overwritten by applyCameraSize with the chosen size, and they are
     * its second choice when no saved dual resolution matches.
     */
    public int previewWidth = 640;
    public int previewHeight = 480;
    public int cameraMode = UVCCamera.FRAME_FORMAT_RAW;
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
    public int displayMode = 3;
    public int bitrateLevel = 3;
    public int pipQuality = 0;
    public int fontSize = 66;
    public int lineSpacing = 16;
    public final LocalBinder binder = new LocalBinder(this);
    public final LinkedList queue = new LinkedList<>();
    public final LinkedList secondQueue = new LinkedList<>();
    public final ArrayList callbacks = new ArrayList<>();
    public final ArrayList secondCallbacks = new ArrayList<>();
    public final ServiceListener eventListener = new ServiceListener(this, 2);
    public final Object lock = new Object();
    public boolean timestampEnabled = true;
    public boolean textShadow = false;
    public boolean textBackground = false;
    public int textMarginX = 10;
    public int textMarginY = 10;
    public long lastUpdateTime = 0L;
    public long secondLastUpdateTime = 0L;
    public boolean recording = false;
    public boolean recordAudio = true;
    public boolean recordVideo = true;
    public boolean loopRecording = false;
    public boolean paused = false;
    public boolean secondPaused = false;
    public boolean streaming = false;
    public int streamState = 0;
    public String streamUrl = "";
    public final TextPaint textPaint = new TextPaint();
    public boolean mirrorPrimary = false;
    public boolean mirrorSecondary = false;
    public boolean flipPrimary = false;
    public boolean flipSecondary = false;
    public String camera1Name = "";
    public String camera2Name = "";
    public String overlayText = "";
    public String secondOverlayText = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    public String locationText = "";
    public boolean locationEnabled = true;
    /**
     * These flags are volatile because they are read and written from different threads, such as
     * the executors below, and each write must be visible to the other threads at once.
     */
    public volatile boolean stopping = false;
    public volatile boolean primaryAudioOn = true;
    public volatile boolean primaryAudioPaused = false;
    public volatile boolean secondaryAudioOn = true;
    public volatile boolean secondaryAudioPaused = false;
    public float primaryGain = 1.0F;
    public float primaryVolume = 1.0F;
    public float secondaryGain = 1.0F;
    public float secondaryVolume = 1.0F;
    public WeakReference audioCallbackRef = null;
    public WeakReference secondAudioCallbackRef = null;
    public final GrowableByteBuffer growableBuffer;
    public int outputWidth;
    public int outputHeight;
    public int bitResolution;
    public int sampleRate;
    public int channelCount;
    /**
     * Used as a divisor for frameInterval in applyCameraSize and passed to UVCCamera.connect; the
     * starting value of 1.0 leaves the interval unchanged.
     */
    public volatile float zoomLevel;
    public int selectedMode;
    public volatile boolean audioActive;
    public final MotionDetection motionDetector;
    public boolean cameraBusy;
    public boolean keepAwake;
    public boolean skipFirstFrame;
    public final ExecutorService executor;
    public final ExecutorService audioExecutor;
    public final ExecutorService audioExecutor2;
    public final FrameSink frameSinkA;
    public final FrameSink frameSinkB;
    public final FrameSink frameSinkC;
    public int quality;
    public int scale;
    public int frameSkip;
    public int cameraIndex;
    public boolean audioEnabled;
    public boolean frameDropped;
    public boolean previewPaused;
    public final ServiceListener stateListener;
    public volatile boolean firstFrame;
    public final Object cameraLock;
    public String cameraId;
    public boolean cameraOpened;
    public boolean cameraStreaming;
    public int cameraWidth;
    public int cameraHeight;
    public int screenWidth;
    public int screenHeight;
    public final NamedSource cameraSource;
    public final NamedSource screenSource;
    public final ArrayList sourceList;
    public final CompositeBridge frameBuffer;
    public long lastFrameTime;
    public long lastScreenFrameTime;
    public boolean screenPaused;
    public final ServiceAction cameraAction;
    public final ServiceAction screenAction;
    public int screenFrameCount;
    public boolean screenRunning;
    public final ServiceObserver serviceObserver;
    public final IndexedTask indexedTask;
    public final IndexedCallback indexedCallback;
    public final Object screenLock;
    public final boolean[] audioMuted;
    public final boolean[] audioReady;
    public long statusInterval;
    public final UsbCameraFrameCallback mainStatusSender;
    public final UsbCameraFrameCallback statusSender;
    public final TaggedHolder recordController;
    public final SinkRegistry sinkRegistry;
    public final ServiceAction refreshAction;
    public final ServiceNotifier notifier;
    public final ChannelCallback channelCallback;
    public final ChannelCallback secondChannelCallback;
    public int retryCount;
    public int secondRetryCount;
    public final ScreenCallback screenCallback;

    /**
     * Builds every callback and helper object up front with this instance as owner, so they exist
     * before any camera is opened; the indexed ones use 0 for the primary camera and 1 for the
     * secondary.
     */
    public USBCameraService() {
        // The buffer starts empty, with head equal to tail, full false and 8192 bytes of backing
        // storage.
        GrowableByteBuffer buffer = new GrowableByteBuffer();
        buffer.head = 0;
        buffer.tail = 0;
        buffer.full = false;
        buffer.data = new byte[8192];
        growableBuffer = buffer;
        outputWidth = 0;
        outputHeight = 0;
        bitResolution = 0;
        sampleRate = 0;
        channelCount = 0;
        zoomLevel = 1.0F;
        selectedMode = 0;
        audioActive = false;
        motionDetector = new MotionDetection();
        cameraBusy = false;
        keepAwake = false;
        skipFirstFrame = false;
        // Three separate single-thread executors: tasks on any one of them run strictly in
        // submission order, and work on one never waits behind work on another.
        executor = Executors.newSingleThreadExecutor();
        audioExecutor = Executors.newSingleThreadExecutor();
        audioExecutor2 = Executors.newSingleThreadExecutor();
        frameSinkA = new FrameSink();
        frameSinkB = new FrameSink();
        frameSinkC = new FrameSink();
        quality = 100;
        scale = 1;
        frameSkip = 0;
        cameraIndex = 0;
        audioEnabled = false;
        frameDropped = false;
        previewPaused = false;
        stateListener = new ServiceListener(this, 0);
        firstFrame = true;
        cameraLock = new Object();
        cameraId = null;
        cameraOpened = false;
        cameraStreaming = false;
        cameraWidth = 0;
        cameraHeight = 0;
        screenWidth = 0;
        screenHeight = 0;
        cameraSource = new NamedSource("camera");
        screenSource = new NamedSource("screen");
        sourceList = new ArrayList<>();
        // applyCameraSize registers this object as the raw callback of any camera that opens in
        // FRAME_FORMAT_RAW, whether primary or secondary.
        frameBuffer = new CompositeBridge(18, this);
        lastFrameTime = 0L;
        lastScreenFrameTime = 0L;
        screenPaused = false;
        cameraAction = new ServiceAction(this, 13);
        screenAction = new ServiceAction(this, 14);
        screenFrameCount = 0;
        screenRunning = false;
        serviceObserver = new ServiceObserver(this);
        indexedTask = new IndexedTask(17, this);
        indexedCallback = new IndexedCallback(14, this);
        screenLock = new Object();
        // Two slots each, all starting false.
        audioMuted = new boolean[]{false, false};
        audioReady = new boolean[]{false, false};
        statusInterval = 1000L;
        // Index 0 and 1 pair with the primary and secondary cameras: applyCameraSize makes
        // mainStatusSender the primary's frame callback and statusSender the secondary's.
        mainStatusSender = new UsbCameraFrameCallback(this, 0);
        statusSender = new UsbCameraFrameCallback(this, 1);
        // recordController and sinkRegistry become the error callbacks of the primary and
        // secondary camera in applyCameraSize.
        recordController = new TaggedHolder(17, this);
        sinkRegistry = new SinkRegistry(14, this);
        refreshAction = new ServiceAction(this, 9);
        notifier = new ServiceNotifier(this);
        channelCallback = new ChannelCallback(this, 0);
        secondChannelCallback = new ChannelCallback(this, 1);
        retryCount = 0;
        secondRetryCount = 0;
        screenCallback = new ScreenCallback(this);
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
    public static ArrayList mergeSizes(List<Size> list, List<Size> list2) {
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
                        ArrayMapCompat rateMap = new ArrayMapCompat(0);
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
                        ArrayMapValues values = (ArrayMapValues) rateMap.values();
                        // The array is sized by the map's entry count, so it holds exactly one
                        // interval per distinct rate.
                        long[] lArr = new long[values.map.count];
                        ArrayMapIterator iterator = (ArrayMapIterator) values.iterator();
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

    public static void startAudioForDevice(USBCameraService service, DeviceState deviceState, boolean enable) {
        service.setupUsbAudio(deviceState, 0, 0, 0, enable);
    }

    // Prefers devices with permission already granted; falls back to all other matching devices.
    public static ArrayList getOtherDevices(USBCameraService service, UsbDevice usbDevice) {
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

    public static long getMinFrameInterval(USBCameraService service) {
        return service.frameInterval;
    }

    /**
     * Two null arguments, or just one, count as a match. Otherwise only the text before the first
     * dot is compared: "cam.1" and "cam.2" both reduce to "cam" and match, and "a" matches "a.b".
     */
    public static boolean sameNameIgnoringSuffix(String str, String str2) {
        if (str == null || str2 == null) {
            return true;
        }
        int indexOf = str.indexOf(".");
        String substring = indexOf >= 0 ? str.substring(0, indexOf) : str;
        int indexOf2 = str2.indexOf(".");
        return substring.equals(indexOf2 >= 0 ? str2.substring(0, indexOf2) : str2);
    }

    // Reopens the given camera with the best available resolution and reattaches its handlers and audio.
    public static void applyCameraSize(UVCCamera uVCCamera, USBCameraService service) {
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
            // then 640x480, then the entry ListUtils.fromEnd picks; a candidate counts only if the
            // list has an exact match. For example a saved 1280x720 that is missing from the list,
            // with a 640x480 preview that is present, gives 640x480.
            Size savedDualResolution = service.getSavedDualResolution();
            if (savedDualResolution != null) {
                savedDualResolution = findMatchingSize(savedDualResolution.width, savedDualResolution.height, arrayList);
            }
            if (savedDualResolution == null && (savedDualResolution = findMatchingSize(service.previewWidth, service.previewHeight, arrayList)) == null && (savedDualResolution = findMatchingSize(640, 480, arrayList)) == null) {
                savedDualResolution = new Size((Size) ListUtils.fromEnd(1, arrayList));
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
            UVCCamera uVCCamera2 = new UVCCamera(service);
            try {
                uVCCamera2.connect(service.deviceManager.getDeviceState(usbDevice), deviceIndex, service.zoomLevel);
                // If no resolution can be applied, the new camera is released and the method
                // returns before either camera field is reassigned.
                if (!service.selectResolution(uVCCamera2)) {
                    uVCCamera2.release();
                    service.showMessage(1, service, deviceDescription + ":" + service.getString(R.string.uvc_error_apply_format_and_resolution));
                    return;
                }
                // An unsupported camera only triggers a broadcast and a message; the reopen still
                // goes ahead.
                if (!service.isCameraSupported(uVCCamera2)) {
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
                        service.setupUsbAudio(service.deviceManager.getDeviceState(audioDevice), audioConfig.rate, audioConfig.channels, audioConfig.encoding, enable);
                    }
                    if (service.secondAudio == null && secondAudioDevice != null && service.deviceManager.hasPermission(secondAudioDevice)) {
                        service.startUsbAudio(service.deviceManager.getDeviceState(secondAudioDevice), audioConfig.rate, audioConfig.channels, audioConfig.encoding);
                    }
                }
                if (isPrimary) {
                    service.primaryCamera = uVCCamera2;
                    // The format decides the helper: MJPEG gets a MultiRoleHandler, encoded
                    // formats get an AdViewBase, and raw gets neither.
                    int previewFormat = uVCCamera2.previewFormat;
                    if (previewFormat == UVCCamera.FRAME_FORMAT_MJPEG) {
                        service.broadcastManager = new MultiRoleHandler(uVCCamera2, service);
                    } else if (UVCCamera.isEncodedFormat(previewFormat)) {
                        service.mainWorker = new AdViewBase(uVCCamera2, service);
                    }
                    uVCCamera2.setErrorCallback(service.recordController);
                    uVCCamera2.setFrameCallback(service.mainStatusSender);
                } else {
                    service.secondaryCamera = uVCCamera2;
                    int previewFormat = uVCCamera2.previewFormat;
                    if (previewFormat == UVCCamera.FRAME_FORMAT_MJPEG) {
                        service.encoderConfig = new MultiRoleHandler(uVCCamera2, service);
                    } else if (UVCCamera.isEncodedFormat(previewFormat)) {
                        service.subWorker = new AdViewBase(uVCCamera2, service);
                    }
                    uVCCamera2.setErrorCallback(service.sinkRegistry);
                    uVCCamera2.setFrameCallback(service.statusSender);
                }
                // A raw-format camera also feeds its frames to frameBuffer, for either slot.
                if (uVCCamera2.previewFormat == UVCCamera.FRAME_FORMAT_RAW) {
                    uVCCamera2.setRawCallback(service.frameBuffer);
                }
                Size currentSize = uVCCamera2.getCurrentSize();
                if (currentSize != null) {
                    service.motionEnabled = currentSize.interlaced;
                }
                // The task is queued on the camera, and frame settings are loaded, before preview
                // starts.
                uVCCamera2.submitTask(new SwitchableRunnable(service, uVCCamera2, 17, false));
                service.loadFrameSettings();
                uVCCamera2.startPreview();
                // The second argument reports which slot was rebuilt: 0 for primary, 1 for
                // secondary.
                service.sendStatusUpdate(18, isPrimary ? 0 : 1);
            } catch (Exception e) {
                // Any exception during connect or setup lands here: the new camera is released and
                // the replug prompt follows.
                try {
                    uVCCamera2.release();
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
    public static boolean isCameraReady(UVCCamera uVCCamera, USBCameraService service) {
        return service.selectResolution(uVCCamera);
    }

    /**
     * Passes zeros for rate, channels and encoding, where applyCameraSize passes the values from
     * getAudioConfig.
     */
    public static void startAudioPlayback(USBCameraService service, DeviceState deviceState) {
        service.startUsbAudio(deviceState, 0, 0, 0);
    }

    public static void setMainMjpegHelper(USBCameraService service, MultiRoleHandler handler) {
        service.broadcastManager = handler;
    }

    public static void setMainFormatHelper(USBCameraService service, AdViewBase worker) {
        service.mainWorker = worker;
    }

    public static TaggedHolder getMainErrorCallback(USBCameraService service) {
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

    public static String getDeviceName1(USBCameraService service) {
        return service.camera1Name;
    }

    public static void setDeviceName1(USBCameraService service, String str) {
        service.camera1Name = str;
    }

    public static void setSubMjpegHelper(USBCameraService service, MultiRoleHandler handler) {
        service.encoderConfig = handler;
    }

    public static void setSubFormatHelper(USBCameraService service, AdViewBase worker) {
        service.subWorker = worker;
    }

    public static SinkRegistry getSubErrorCallback(USBCameraService service) {
        return service.sinkRegistry;
    }

    public static UsbCameraFrameCallback getSubFrameListener(USBCameraService service) {
        return service.statusSender;
    }

    public static String getDeviceName2(USBCameraService service) {
        return service.camera2Name;
    }

    public static void setDeviceName2(USBCameraService service, String name) {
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

    public static CompositeBridge getMainStatusCallback(USBCameraService service) {
        return service.frameBuffer;
    }

    public static void setMainHighRate(USBCameraService service, boolean z) {
        service.motionEnabled = z;
    }

    /**
     * Queues the same SwitchableRunnable that applyCameraSize submits on a camera just reopened.
     */
    public static void setFrameCallback(UVCCamera uVCCamera, USBCameraService service) {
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

    public static USBAudio getAudioCameraDevice(USBCameraService service) {
        return service.secondAudio;
    }

    /**
     * Replaces the cached size list that applyCameraSize otherwise loads only once.
     */
    public static void refreshSizes(USBCameraService service) {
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
    public static void restartCapture(USBCameraService service) {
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
    public static boolean isMjpegRequired(UVCCamera uVCCamera, USBCameraService service) {
        return service.isCameraSupported(uVCCamera);
    }
}
