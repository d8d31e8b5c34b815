/*
 * Runs as a foreground Android service that owns the USB cameras, audio capture, recording, the
 * embedded HTTP server and live RTMP/SRT publishing. onCreate loads the USB device filters and
 * many preferences into fields, creates the recorders and watermark helper, registers media-button
 * and shutdown receivers, and then starts the device session. onDestroy tears the same pieces down
 * and saves the overlay camera key. Control intents arrive through onStartCommand. Publishers call
 * back into the onLive* methods because the server's activityRef points at this service. Camera2
 * work runs on a dedicated handler thread that startCameraThread creates on demand.
 */
package com.gallalio.android.usbdualcamera;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.VirtualDisplay;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.UVCCamera;

import j$.util.DesugarCollections;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import unnamed.AppUtils;
import unnamed.AudioProfile;
import unnamed.CameraHttpServer;
import unnamed.CameraInfo;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.CameraServiceTask;
import unnamed.CameraStateCallback;
import unnamed.CaptureSession;
import unnamed.CompositeBridge;
import unnamed.DeviceFilter;
import unnamed.DeviceState;
import unnamed.EglRenderer;
import unnamed.FrameCallback;
import unnamed.KeyStoreWriter;
import unnamed.LevelMeter;
import unnamed.LiveEvent;
import unnamed.ListUtils;
import unnamed.MultiRoleHandler;
import unnamed.ServiceBroadcastReceiver;
import unnamed.ServiceHolder2;
import unnamed.SizeComparator;
import unnamed.StatusListener2;
import unnamed.TaggedHolder;
import unnamed.ToastUtils;
import unnamed.UsbImageListener;
import unnamed.ViewHolderAdapter;
import unnamed.WatermarkOverlay;

public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener2
{
	public MultiRoleHandler broadcastManager;
	public ServiceBroadcastReceiver batteryReceiver;
	public LocationManager locationManager;
	public ArrayList formatList;
	public SharedPreferences prefs;
	public VirtualDisplay virtualDisplay;
	public USBAudio usbAudio;
	public HandlerThread cameraThread;
	public Handler cameraHandler;
	public CameraManager cameraManager;
	public CameraDevice cameraDevice;
	public ImageReader imageReader;
	public Handler handler;
	/**
	 * Holds the TextureView used for the Camera2 overlay; openOverlayCamera casts its referent to
	 * TextureView, and a cleared or unset reference sends it down the level-meter branch instead.
	 */
	public WeakReference contextRef;
	public WeakReference overlayViewRef;
	public Surface previewSurface;
	public CaptureRequest.Builder captureRequestBuilder;
	public AudioManager audioManager;
	public USBAudio secondAudio;
	public PendingIntent mediaButtonIntent;
	public PowerManager.WakeLock wakeLock;
	/**
	 * Created in onCreate with deviceStatusListener; its deviceFilters list is filled before
	 * initialize() is called, and onDestroy releases it.
	 */
	public CaptureSession deviceManager;
	public UVCCamera primaryCamera;
	public UVCCamera secondaryCamera;
	public CameraHttpServer motionHost;
	public CameraRecorder recorder;
	public CameraRecorder encoder;
	public EglRenderer eglHelper;
	public Timer recordTimer;
	public WatermarkOverlay fileSaver;
	public RendererHolder rendererHolder;
	public AudioDeviceInfo audioInputDevice;
	public WeakReference clientRef;
	/**
	 * Flag fields below are mostly loaded from SharedPreferences in onCreate; the defaults here
	 * only apply when onCreate returns early or a preference is absent.
	 */
	public boolean cameraOpen = false;
	public boolean audioEnabled5 = false;
	public boolean hevcBypass = false;
	public boolean h264Bypass = false;
	public boolean mjpgBypass = false;
	public boolean hardwareDecoder = true;
	public boolean autoStart = false;
	/**
	 * Passed through ListUtils.layoutMode; isRecordingSizeSupported and configureLiveSize branch
	 * on the resulting layout modes 0, 1 and 2.
	 */
	public int displayMode = 3;
	public int bufferAlignment = 16;
	public final ServiceBroadcastReceiver mediaButtonReceiver = new ServiceBroadcastReceiver(this, 2);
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
	public long lastUsbTime = 0L;
	public long frameCount = 0L;
	public boolean exifLocation = false;
	public boolean liveStreamManual = true;
	public boolean recordingPrepared = false;
	public boolean osdDual = false;
	public boolean osdPosition = false;
	public boolean showFps = false;
	public boolean addDeviceNameToFilename = false;
	public boolean labelVisible = false;
	public boolean uploadManualRecording = false;
	public String gpsStatusText = "";
	/**
	 * Set first thing in onDestroy, and volatile so other threads see it promptly.
	 */
	public volatile boolean stopping = false;
	/**
	 * micEnabled and autoStartProjection are only true when enable_mic is on and RECORD_AUDIO is
	 * granted; onCreate clears them otherwise.
	 */
	public volatile boolean micEnabled = true;
	public volatile boolean closing = false;
	public volatile boolean autoStartProjection = true;
	public volatile boolean isRestarting = false;
	public float scale = 1.0F;
	public WeakReference previewRef = null;
	public int audioSize;
	public int sampleRate;
	public int channelCount;
	public final MotionDetection motionDetector;
	public boolean cameraBusy;
	public boolean keepAwake;
	public boolean hasAudioMixer;
	public final ExecutorService executor;
	public final ExecutorService audioExecutor;
	public final ExecutorService audioExecutor2;
	public final TaggedHolder recordController;
	public int frameWidth;
	public int frameHeight;
	public boolean frameDropped;
	public boolean audioEnabled;
	public boolean cameraReady;
	public final ServiceBroadcastReceiver locationReceiver;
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
	/**
	 * Together with camera2Height, receives the width and height of the Camera2 output size chosen
	 * in openOverlayCamera.
	 */
	public int retryCount;
	public int camera2Height;
	public final LevelMeter audioLevelMeter;
	public final LevelMeter audioLevelMeterSecondary;
	public final ArrayList cameraFormats;
	public final CompositeBridge frameBuffer;
	public boolean scheduleSnapshotRestart;
	public final CameraServiceTask leftFrameSink;
	public final CameraServiceTask rightFrameSink;
	public boolean autoStartLiveStream;
	public final ServiceHolder2 deviceStatusListener;
	public final ViewHolderAdapter audioCallback2;
	public final Object stateLock;
	public final boolean[] flipVertical;
	public final FrameCallback frameCallback;
	public final CameraStateCallback cameraStateCallback;
	/**
	 * Also serves as the lock held while imageReader is closed and nulled in openOverlayCamera.
	 */
	public final UsbImageListener audioCallback;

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

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, USBCameraService.class.getCanonicalName());
			// With reference counting off, one release() drops the lock however many times
			// acquire() was called.
			wakeLock.setReferenceCounted(false);
		}

		handler = new Handler(Looper.getMainLooper());

		motionHost = new CameraHttpServer(this);
		// Both references point at this service; publishers created in addLivePublisher take their
		// status callback from activityRef, which routes them to the onLive* methods below.
		motionHost.serviceRef = new WeakReference<>(this);
		motionHost.activityRef = new WeakReference<>(this);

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

		List filterList = DesugarCollections.unmodifiableList(list);
		deviceManager = new CaptureSession(this, deviceStatusListener);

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
		uploadManualRecording = prefs.getBoolean("upload_manual_recording_to_ftp_server", false);
		showFps = prefs.getBoolean("disp_fps", false);
		// Location tracking for video metadata if enabled
		if (!prefs.getBoolean("exif_location", false) || KeyStoreWriter.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
			exifLocation = false;
		} else {
			exifLocation = true;
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		addDeviceNameToFilename = prefs.getBoolean("add_device_name_on_filename_2", false);
		hardwareDecoder = prefs.getBoolean("use_hardware_decoder_uvc", true);
		boolean micEnabled2 = prefs.getBoolean("enable_mic", false);
		audioEnabled5 = micEnabled2;
		// Microphone capture has to be requested by the user, then it is gated by permission
		boolean mixWithUsb = prefs.getBoolean("mix_with_usb_audio", false) && micEnabled2;
		micEnabled = mixWithUsb;

		boolean mixWithOutput = prefs.getBoolean("mix_with_output", false) && micEnabled2;
		autoStartProjection = mixWithOutput;

		// Without RECORD_AUDIO every microphone feature is turned off, and a toast is shown only
		// for each feature that had been turned on.
		if ((micEnabled2 || mixWithUsb || mixWithOutput) && KeyStoreWriter.checkPermission(this, Manifest.permission.RECORD_AUDIO) != 0) {
			if (audioEnabled5) {
				audioEnabled5 = false;
				ToastUtils.show(1, this, (new StringBuilder()).append(getString(R.string.mic_permission)).append("\n").append(getString(R.string.mic_disable_by_permission)).toString());
			}
			if (micEnabled) {
				micEnabled = false;
				ToastUtils.show(1, this, (new StringBuilder()).append(getString(R.string.mix_with_usb_audio_failed)).append("\n").append(getString(R.string.mic_disable_by_permission)).toString());
			}
			if (autoStartProjection) {
				autoStartProjection = false;
				ToastUtils.show(1, this, (new StringBuilder()).append(getString(R.string.mix_with_output_failed)).append("\n").append(getString(R.string.mic_disable_by_permission)).toString());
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
		reloadVideoSettings();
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
		MultiRoleHandler.getInstance(this).registerReceiver(mediaButtonReceiver, filter);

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
		lastUsbTime = storageLimitMb << 30;

		// Load storage space limits in GB for normal and motion recordings
		frameRate = AppUtils.parseIntOrDefault(0, prefs.getString("space_limit_motion", "0"));
		frameCount = (long) frameRate << 30;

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

		MultiRoleHandler.getInstance(this).unregisterReceiver(mediaButtonReceiver);

		AudioManager manager = audioManager;
		if (manager != null) {
			PendingIntent intent = mediaButtonIntent;
			if (intent != null) {
				manager.unregisterMediaButtonEventReceiver(intent);
			}
		}

		// The battery receiver is unregistered only if it was created, because it is not
		// registered in onCreate.
		ServiceBroadcastReceiver receiver = batteryReceiver;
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
		audioExecutor.shutdown();
		audioExecutor2.shutdown();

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
	public final void onLiveConnectFailed(LiveEvent liveEvent)
	{
		// Stops the publisher named by the event message and reports the failure; audio is stopped
		// and the status update sent only when no RTMP or SRT publishers remain.
		stopPublisher(liveEvent.message);
		showMessage(1, this, (new StringBuilder()).append(getString(R.string.rtmp_push_connect_failed)).append("\n").append(liveEvent.message).toString());

		CameraHttpServer motionHost = this.motionHost;
		if (motionHost.hasRtmpOrSrt()) {
			return;
		}
		stopAudioWhenIdle();
		sendStatusUpdate(9, -1);
	}

	@Override
	public final void onLiveConnected(LiveEvent liveEvent)
	{
		// Once a connection is up, audio capture starts and the server is given the current
		// sampleRate and channelCount before the retry limits are reset to 10 on each encoder.
		startAudioCapture();
		this.motionHost.setVideoSize(sampleRate, channelCount);
		CameraHttpServer motionHost = this.motionHost;
		motionHost.avcEncoder.retryLimit = 10;
		motionHost.h264Encoder.retries = 10;
		motionHost.hevcEncoder.retryLimit = 10;
		motionHost.av1Encoder.retryLimit = 10;
		sendStatusUpdate(7, -1);
		showMessage(1, this, getString(R.string.rtmp_push_started, liveEvent.message));
	}

	@Override
	public final void onLiveDisconnect(LiveEvent liveEvent)
	{
	}


	@Override
	public final void onLivePrepareReconnect(LiveEvent liveEvent)
	{
		// Only forwards a status code; the publisher handles the reconnect itself.
		sendStatusUpdate(10, -1);
	}


	@Override
	public final void onLiveWillReconnecting(LiveEvent liveEvent)
	{
		CameraHttpServer motionHost = this.motionHost;
		// The same setup as addLivePublisher, done again before a reconnect so the live size and
		// audio still match the current cameras.
		if (motionHost != null && hasAnyCamera()) {
			sendStatusUpdate(8, -1);
			startAudioCapture();
			configureLiveSize();
			motionHost.setVideoSize(sampleRate, channelCount);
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
				startRecording2(false);
			} else if ("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_action_control_server".equals(action)) {
				CameraHttpServer motionHost = this.motionHost;
				// Acts as a toggle: a running server is stopped, a stopped one is started.
				if (motionHost.serverStarted) {
					motionHost.stopServer();
				} else {
					motionHost.startServer();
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
			int previewWidth = getPreviewWidth();
			int previewHeight = getPreviewHeight();
			if (hasBothCameras() && !hasSaveTask()) {
				int layoutMode = ListUtils.layoutMode(displayMode);
				if (layoutMode != 0) {
					if (layoutMode != 1) {
						supported = CameraRecorder.isCodecSupported(this, previewWidth, previewHeight);
						return supported;
					} else {
						previewHeight *= 2;
					}
				} else {
					previewWidth *= 2;
				}
			}
			supported = CameraRecorder.isCodecSupported(this, previewWidth, previewHeight);
			return supported;
		}

		supported = CameraRecorder.isCodecSupported(this, getPreviewWidth(), getPreviewHeight());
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
			if (micEnabled || autoStartProjection) {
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
		if (KeyStoreWriter.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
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
			// Layout 0 stacks the two previews vertically at twice the height, layout 1 places
			// them side by side at twice the width, layout 2 keeps one preview size; any other
			// mode returns false without touching the server.
			switch (ListUtils.layoutMode(displayMode)) {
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
			return motionHost.updateFormatConfig(width2, height2);
		}
		// Single camera fallback
		return motionHost.updateFormatConfig(getPreviewWidth(), getPreviewHeight());
	}

	public final void openOverlayCamera() {
		// Needs camera permission, a saved overlay camera name and at least one camera; any miss
		// returns without doing anything.
		if (KeyStoreWriter.checkPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
		if (TextUtils.isEmpty(cameraOverlayKey)) return;
		if (!hasAnyCamera()) return;

		WeakReference ref = contextRef;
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
						synchronized (audioCallback) {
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
				CameraInfo camera = findCameraByName(cameraOverlayKey);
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
								// YUV_420_888 output sizes are sorted with SizeComparator before
								// selectPreviewSize picks one of them.
								Collections.sort(sizeList2, new SizeComparator(2));
								sizeList = sizeList2;
							}
						}
					} catch (Exception ignored) {

					}

					if (sizeList != null) {
						android.util.Size preferredSize = selectPreviewSize(sizeList);
						if (preferredSize != null) {
							retryCount = preferredSize.getWidth();
							camera2Height = preferredSize.getHeight();
							showMessage(0, this, camera.name);
							startCameraThread();
							synchronized (cameraLock) {
								// openCamera reports through cameraStateCallback on
								// cameraHandler's thread, while this thread waits on cameraLock;
								// the call therefore blocks until that lock is notified, and must
								// not run on the Camera2 thread itself.
								cameraManager.openCamera(camera.id, cameraStateCallback, cameraHandler);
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
		frameDropped = false;
		audioEnabled = false;
		cameraReady = false;
		formatList = null;
	}

	public final boolean canMixMicWithUsbAudio() {
		// True only when the microphone is on, mixing with USB audio is on, the audio is not
		// closing, and an audio source exists.
		return audioEnabled5 && micEnabled && !closing && hasAudioSource();
	}

	public final void addLivePublisher(String url) {
		CameraHttpServer server = motionHost;
		// Nothing happens without a server or a camera.
		if (server == null || !hasAnyCamera()) return;

		sendStatusUpdate(8, -1);
		startAudioCapture();
		// Live size and audio parameters are set on the server before any publisher is created, so
		// a new publisher starts with the current format.
		configureLiveSize();
		CameraHttpServer server2 = motionHost;
		server2.setVideoSize(sampleRate, channelCount);

		CameraHttpServer multiServer = motionHost;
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
					publisher.startPublish(url, multiServer.configWidth, multiServer.configHeight, multiServer.srtFormat, multiServer.streamWidth, multiServer.streamHeight);
					return;
				}
				SRTPublisher existing = (SRTPublisher) (iterator.next());
				if (url.equals(existing.url)) {
					return;
				}
			}
		}
	}
}
