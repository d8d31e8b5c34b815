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
package com.gallalio.android.usbdualcamera;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.StaticLayout;
import android.text.TextUtils;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.AudioCapability;
import unnamed.AudioCapture;
import unnamed.AudioProfile;
import unnamed.CameraServiceBase;
import unnamed.CaptureSession;
import unnamed.DispatchRunnable;
import unnamed.FrameCallback;
import unnamed.FrameSink;
import unnamed.GrowableByteBuffer;
import unnamed.LocalBroadcaster;
import unnamed.MediaStreamer;
import unnamed.MultiHolder;
import unnamed.RecordScheduler;
import unnamed.RecordingSession;
import unnamed.ServiceMonitor;
import unnamed.ServiceRunnable;
import unnamed.StatusListener2;
import unnamed.WatermarkOverlay;

public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener2 {
    public SharedPreferences preferences;
    public USBAudio usbAudio;
    public Handler handler;
    public ArrayList cachedItems;
    public AudioDeviceInfo primaryAudioDevice;
    public CameraManager cameraManager;
    public ImageReader imageReader;
    public WeakReference surfaceRef;
    public CaptureRequest.Builder captureRequestBuilder;
    public USBAudio mixUsbAudio;
    public AudioDeviceInfo secondaryAudioDevice;
    public ByteBuffer frameBuffer;
    public ByteBuffer mixBuffer;
    public PowerManager.WakeLock wakeLock;
    public CaptureSession captureSession;
    public UVCCamera camera1;
    public UVCCamera camera2;
    public MediaStreamer streamer;
    public SuperCamera superCamera;
    public RecordingSession recorder;
    public RecordingSession secondRecorder;
    public AudioCapture audioCapture;
    public AudioRecord audioRecord;
    public AudioRecord mixAudioRecord;
    public WatermarkOverlay overlay;
    public AudioRecord playbackRecord;
    public MediaProjection mediaProjection;
    public RendererHolder rendererHolder;
    public AudioDeviceInfo selectedAudioDevice;
    public StaticLayout textLayout;
    public Future pendingTask;
    public WeakReference vuMeterRef;
    public WeakReference viewRef;
    /**
     * Never below 1359, because Math.max replaces any smaller or negative hashCode with 1359.
     */
    public final int instanceId = Math.max(hashCode(), 1359);
    public boolean serviceStarted = false;
    public boolean foreground = false;
    public boolean hardwareDecoding = true;
    public int videoWidth = 640;
    public int videoHeight = 480;
    /**
     * Layout code that loadVideoOutputSettings derives from the preference, mapping 0, 1 and 2 to
     * 1, 2 and 3.
     */
    public int videoOutput = 3;
    public int pipPosition = 3;
    public int pipQuality = 0;
    public int pipSize = 66;
    public int pipPadding = 16;
    /**
     * Queued capture requests for the primary output; while either queue is non-empty,
     * hasActiveOutputs reports true.
     */
    public final LinkedList pendingCaptures = new LinkedList<>();
    public final LinkedList pendingSecondCaptures = new LinkedList<>();
    /**
     * Guards frameBuffer, which loadVideoOutputSettings clears under this lock when the layout
     * changes.
     */
    public final Object frameBufferLock = new Object();
    public boolean pipEnabled = false;
    public boolean muted = false;
    public boolean mirrored = false;
    public boolean textOverlayEnabled = false;
    public boolean timestampEnabled = false;
    public String overlayText = "";
    public String statusText = "";
    public volatile boolean stopping = false;
    /**
     * Gains passed to nativePcmMixTrack; primaryGain is applied only when mixAudioRecord is null,
     * otherwise the primary block is mixed at 1.0.
     */
    public float primaryGain = 1.0F;
    public float mixGain = 1.0F;
    public WeakReference listenerRef = null;
    /**
     * Bytes from the second audio source waiting to be mixed; onAudioData locks on it and consumes
     * exactly one block length at a time.
     */
    public final GrowableByteBuffer mixRingBuffer;
    public int sampleRate;
    public int channelCount;
    public volatile float bandwidthFactor;
    public volatile boolean frameProcessing;
    public final MotionDetection motionDetection;
    public boolean motionTriggered;
    public final FrameCallback frameCallback;
    public int frameCount;
    public int frameFlags;
    public int frameFormat;
    public boolean notified;
    public final Object cameraLock;
    public String cameraId;
    public boolean torchEnabled;
    public int selectedIndex;
    public final FrameSink previewSink;
    public final FrameSink encoderSink;
    public boolean autoRecord;
    public final MultiHolder multiHolder;
    /**
     * Indexed by camera slot 0 and 1, filled by loadFrameSettings.
     */
    public final boolean[] flipHorizontal;
    public final boolean[] flipVertical;
    public long lastTimestamp;
    public final RecordScheduler recordScheduler;
    public final ServiceMonitor serviceMonitor;
    public int outputWidth;
    public int outputHeight;

    /**
     * Adds one profile per sample rate of each capability and drops rates above 48000; for rates
     * {44100, 48000, 96000} two profiles are added. A null array adds nothing.
     */
    public static void addAudioProfiles(ArrayList list, AudioCapability[] capabilities) {
        if (capabilities != null) {
            for (AudioCapability capability : capabilities) {
                for (int i : capability.sampleRates) {
                    if (i <= 48000) {
                        list.add(new AudioProfile(capability.format, i, capability.channels));
                    }
                }
            }
        }
    }

    public static void dispatchStatusText(USBCameraService service, String s) {
        service.onStatusText(s);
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
    public static void onAudioData(USBCameraService service, ByteBuffer buffer, int i) {
        ((Buffer) buffer).position(0);
        service.feedAudioListeners(buffer, i);
        VUMeterView view = (VUMeterView) AppUtils.get(service.vuMeterRef);
        // Visibility 0 is View.VISIBLE; a hidden or collected meter skips the level calculation
        // entirely.
        if (view != null && view.getVisibility() == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            // Limits the meter to one update per 30 ms, however often blocks arrive.
            if (currentTimeMillis - view.lastUpdateTime >= 30L) {
                view.lastUpdateTime = currentTimeMillis;
                // two levels packed into one long
                long levels = USBAudio.nativePcmCalculateDB(buffer, i, service.channelCount);
                // The high 32 bits give one level and the low 16 bits the other.
                view.setLevels((int) (levels >> 32), (int) (levels & 0xffffL));
            }
        }
        // With no mix source, the block goes unchanged to the recorder, the second recorder and
        // the streamer, in that order.
        if (service.mixUsbAudio == null) {
            if (service.recorder.acceptsAudio()) {
                service.recorder.writeAudio(buffer, i);
            }
            RecordingSession secondRecorder = service.secondRecorder;
            if (secondRecorder != null && secondRecorder.acceptsAudio()) {
                service.secondRecorder.writeAudio(buffer, i);
            }
            if (service.streamer.acceptsAudio()) {
                service.streamer.writeAudio(buffer, i);
                return;
            }
        } else {
            // With a mix source, a direct-encoding recorder gets the primary block before mixing;
            // only a non-direct recorder and the streamer get mixed audio.
            if (service.isDirectEncoding() && service.recorder.acceptsAudio()) {
                service.recorder.writeAudio(buffer, i);
            }
            // Because && binds tighter than ||, this reads as (not direct and recorder accepts) or
            // streamer accepts.
            if (!service.isDirectEncoding() && service.recorder.acceptsAudio() || service.streamer.acceptsAudio()) {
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
                    if (service.mixRingBuffer.available >= i) {
                        ((Buffer) service.mixBuffer).position(0);
                        GrowableByteBuffer ringBuffer = service.mixRingBuffer;
                        service.mixBuffer.put(ringBuffer.data, ringBuffer.readOffset, i);
                        ringBuffer.readOffset += i;
                        // Once drained, an array that had grown past 8192 bytes is replaced by a
                        // fresh 8192-byte one, so a burst does not pin large memory.
                        if ((ringBuffer.available -= i) == 0 && ringBuffer.data.length > 8192) {
                            ringBuffer.data = new byte[8192];
                            ringBuffer.readOffset = 0;
                            ringBuffer.full = false;
                        }
                        // The sample count is i / 2 because samples are 16-bit; a 3840-byte block
                        // mixes 1920 samples into buffer in place.
                        USBAudio.nativePcmMixTrack(buffer, service.mixAudioRecord == null ? service.primaryGain : 1.0F,
                                service.mixBuffer, service.mixGain, i / 2);
                    }
                }
                // The streamer and the recorder receive the same mixed contents, since mixing
                // modified buffer itself.
                if (service.streamer.acceptsAudio()) {
                    service.streamer.writeAudio(buffer, i);
                }
                if (!service.isDirectEncoding() && service.recorder.acceptsAudio()) {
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
        int format = UVCCamera.DEFAULT_FRAME_FORMAT;
        UVCCamera camera = service.getCamera(i);
        if (camera != null) {
            format = camera.frameFormat;
        }
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                21);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_camera_idx",
                i);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps",
                f);
        StringBuilder builder = new StringBuilder().append(UVCCamera.getFormatName(format))
                .append(format == UVCCamera.FRAME_FORMAT_COMPRESSED ? service.hardwareDecoding ? " HW" : " SW" : "");
        Locale locale = Locale.US;
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_fps_ex",
                builder.append(" " + service.videoWidth + "x" + service.videoHeight).toString());
        LocalBroadcaster.getInstance(service).sendBroadcast(intent);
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
        if (!service.recorder.isActive()) {
            RecordingSession secondRecorder = service.secondRecorder;
            if ((secondRecorder == null || !secondRecorder.isActive()) && !service.streamer.isActive()
                    && service.pendingCaptures.isEmpty() && service.pendingSecondCaptures.isEmpty()
                    && !service.motionDetection.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike hasActiveOutputs, it ignores the second recorder and the second capture queue;
     * recording or primary captures count only when not encoding directly.
     */
    public static boolean needsFrameProcessing(USBCameraService service) {
        return service.hasExternalConsumers()
                || !service.isDirectEncoding() && (service.recorder.isActive() || !service.pendingCaptures.isEmpty());
    }

    /**
     * The preview sink always gets the frame, before any overlay is blended, and motion detection
     * runs when enabled. The encoder path runs only when the streamer is active or, without direct
     * encoding, when recording or captures are queued. That path rewinds, feeds encoderSink,
     * blends overlays in place, renders to an EGL surface and, only without direct encoding,
     * encodes the frame.
     */
    public static void onVideoFrame(USBCameraService service, ByteBuffer buffer, int i, int i1) {
        service.previewSink.feed(buffer, i, i1);
        MotionDetection motionDetection = service.motionDetection;
        if (motionDetection.isEnabled()) {
            motionDetection.process(buffer, i, i1);
        }
        if (service.streamer.isActive()
                || !service.isDirectEncoding() && (service.recorder.isActive() || !service.pendingCaptures.isEmpty())) {
            ((Buffer) buffer).position(0);
            service.encoderSink.feed(buffer, i, i1);
            service.applyOverlays(buffer, i, i1, service.frameCallback);
            EGLSurface surface = service.renderFrame(buffer, i, i1);
            if (!service.isDirectEncoding()) {
                service.encodeFrame(buffer, surface, i, i1);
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
        if (i < -255 && service.bandwidthFactor == 1.0F && service.preferences.getBoolean("enable_yuyv", false)) {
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

    public static void postTask(USBCameraService service, DispatchRunnable runnable) {
        service.runOnWorker(runnable);
    }

    public static CaptureSession getCaptureSession(USBCameraService service) {
        return service.captureSession;
    }

    public static void dispatchRecordProgress(USBCameraService service, int i, int i1, int i2, long l) {
        service.onRecordProgress(i, i1, i2, l, false);
    }

    public static USBAudio getUsbAudio(USBCameraService service) {
        return service.usbAudio;
    }

    /**
     * Either camera matching returns true. After that, only the first non-null of usbAudio,
     * mixUsbAudio and superCamera, in that order, is compared and decides the result.
     */
    public static boolean isDeviceInUse(USBCameraService service, UsbDevice device) {
        UVCCamera camera1 = service.camera1;
        UVCCamera camera2 = service.camera2;
        USBAudio audio = service.usbAudio;
        USBAudio audio1 = service.mixUsbAudio;
        SuperCamera superCamera = service.superCamera;
        if (camera1 != null && device.equals(camera1.getDevice()) || camera2 != null && device.equals(camera2.getDevice())) {
            return true;
        }
        if (audio != null) {
            return device.equals(audio.getDevice());
        }
        if (audio1 != null) {
            return device.equals(audio1.getDevice());
        }
        if (superCamera != null) {
            return device.equals(superCamera.getDevice());
        }
        return false;
    }

    public static void setListenerRef(USBCameraService service, WeakReference reference) {
        service.listenerRef = reference;
    }

    public static UVCCamera getCamera1(USBCameraService service) {
        return service.camera1;
    }

    public static UVCCamera getCamera2(USBCameraService service) {
        return service.camera2;
    }

    public static boolean isSpecialCamera(UsbDevice device) {
        // Matches one exact vendor and product id pair.
        return device.getVendorId() == 11491 && device.getProductId() == 14376;
    }

    public static SuperCamera getSuperCamera(USBCameraService service) {
        return service.superCamera;
    }

    // true for a device with an audio-class interface that has an input endpoint
    public static boolean isUsbAudioInput(UsbDevice device) {
        // Devices that count as non-UVC cameras are rejected first, even when they expose an audio
        // interface.
        if (isNonUvcCamera(device)) {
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
        service.cachedItems = null;
    }

    public static boolean isNonUvcCamera(UsbDevice device) {
        // True for devices that CaptureSession supports or for the one special vendor and product
        // pair.
        return CaptureSession.isSupported(device) || isSpecialCamera(device);
    }

    /**
     * Sends status 31 carrying the message s and the extra info s1.
     */
    public static void broadcastText(USBCameraService service, String s, String s1) {
        Intent intent = new Intent(service.getPackageName());
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status",
                31);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_msg",
                s);
        intent.putExtra("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_brd_status_extra_info",
                s1);
        LocalBroadcaster.getInstance(service).sendBroadcast(intent);
    }

    /**
     * The worker task with code 8 is only posted, so it may run after outputs and then inputs have
     * been released on the calling thread.
     */
    public final void shutdownCapture() {
        runOnWorker(new ServiceRunnable(this, 8));
        releaseOutputs();
        releaseInputs();
    }

    // restores per-device flip and rotation settings saved as JSON
    public final void loadFrameSettings() {
        String string = preferences.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings",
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
                String s = getDeviceKey(superCamera.getDevice());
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
                            superCamera.setFlip(flipHorizontal[0], flipVertical[0]);
                            superCamera.setRotation(optInt);
                            return;
                        }
                    } catch (Exception e) {}
                }
            } else {
                // Both slots are reset to unflipped first, so a camera without saved settings, or
                // an empty slot, ends unflipped.
                UVCCamera[] cameras = {camera1, camera2};
                for (int i = 0; i < 2; i++) {
                    flipHorizontal[i] = false;
                    flipVertical[i] = false;
                    UVCCamera camera = cameras[i];
                    if (camera != null) {
                        String s = getDeviceKey(camera.getDevice());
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
                                    camera.setFlip(flipHorizontal[i], flipVertical[i]);
                                    camera.setRotation(optInt);
                                    // With two configured cameras, the second call decides whether
                                    // the transform stays enabled.
                                    setTransformEnabled(optInt != 0 || flipHorizontal[i] || flipVertical[i]);
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        }
    }

    public final void postRefresh() {
        // Posts worker task code 12 without waiting for it to run.
        runOnWorker(new ServiceRunnable(this, 12));
    }

    /**
     * On API 28 and above, asks the overlay's handler for a refresh at most every 30 ms while the
     * overlay is not paused and has a target. It then blends the I420 overlay and its alpha plane
     * into the frame in place at the overlay offset. Finally it passes the frame to callback with
     * the service's format and flags.
     */
    public final void applyOverlays(ByteBuffer buffer, int i, int i1, FrameCallback callback) {
        ((Buffer) buffer).position(0);
        WatermarkOverlay overlay = this.overlay;
        if (Build.VERSION.SDK_INT >= 28) {
            Handler overlayHandler = overlay.handler;
            if (overlayHandler != null && !overlay.paused && overlay.target != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - overlay.lastUpdateTime >= 30L) {
                    overlay.lastUpdateTime = currentTimeMillis;
                    overlayHandler.post(new DispatchRunnable(7, overlay));
                }
            }
        }
        if (overlay.overlayData != null && overlay.alphaData != null) {
            // Both buffers are read again under the overlay's lock, since they can be cleared
            // between the unlocked check and the blend.
            synchronized (overlay) {
                ByteBuffer overlayData = overlay.overlayData;
                if (overlayData != null) {
                    ByteBuffer alphaData = overlay.alphaData;
                    if (alphaData != null) {
                        UVCCamera.nativeI420Blend(buffer, i, i1, overlayData, alphaData, overlay.offsetX, overlay.offsetY,
                                overlay.blendWidth, overlay.blendHeight);
                    }
                }
            }
        }
        callback.onFrame(i, i1, frameFormat, frameFlags, buffer);
    }

    public final void loadVideoOutputSettings() {
        int previousOutput = videoOutput;
        // Unparsable text falls back to 0; a value outside 0 to 2 leaves videoOutput unchanged.
        // For example, a stored "1" sets 2.
        int i1 = AppUtils.parseInt(0, preferences.getString("video_output", "0"));
        if (i1 != 0) {
            if (i1 != 1) {
                if (i1 == 2) {
                    videoOutput = 3;
                }
            } else {
                videoOutput = 2;
            }
        } else {
            videoOutput = 1;
        }
        pipPosition = AppUtils.parseInt(3, preferences.getString("pip_position", "3"));
        pipQuality = AppUtils.parseInt(0, preferences.getString("pip_quality", "0"));
        pipSize = preferences.getInt("pip_size", 66);
        pipPadding = preferences.getInt("pip_padding", 16);
        // Only a layout change drops frameBuffer, and a change made while previewing also resizes,
        // restarts the renderer and resizes the overlay.
        if (previousOutput != videoOutput) {
            synchronized (frameBufferLock) {
                frameBuffer = null;
            }
            if (isPreviewing()) {
                resizeOutput(outputWidth, outputHeight);
                restartRenderer();
                overlay.setFrameSize(getOutputWidth(), getOutputHeight());
                return;
            }
        }
    }

    public final void toggleRecording() {
        // Manual toggling is refused while motion detection is enabled or has triggered; a message
        // is shown instead.
        if (!motionDetection.isEnabled() && !motionTriggered) {
            if (isRecording()) {
                stopRecording(false);
                return;
            }
            startRecording(false);
            return;
        }
        showMessage(1, this, getString(com.gallalio.android.usbdualcamera.R.string.record_disabled_by_motion));
    }
}
