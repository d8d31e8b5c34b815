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
package com.gallalio.android.usbdualcamera;

import android.app.Service;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Surface;

import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import unnamed.AdViewBase;
import unnamed.AppUtils;
import unnamed.CameraHttpServer;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.CameraServiceTask;
import unnamed.CameraStateCallback;
import unnamed.CompositeBridge;
import unnamed.DeviceManager;
import unnamed.DeviceState;
import unnamed.EglRenderer;
import unnamed.FrameCallback;
import unnamed.GpsLocationListener;
import unnamed.GrowableByteBuffer;
import unnamed.LevelMeter;
import unnamed.MultiRoleHandler;
import unnamed.OsVersion;
import unnamed.ProjectionCallback;
import unnamed.ServiceRunnable;
import unnamed.SortComparator;
import unnamed.StatusListener2;
import unnamed.SwitchableRunnable;
import unnamed.TaggedHolder;
import unnamed.UsbCameraFrameCallback;
import unnamed.UsbImageListener;
import unnamed.WatermarkOverlay;

/**
 * Implements the status-callback interfaces itself, so publishers and helpers report straight back
 * to this service.
 */
public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener2 {
    /**
     * Static camera-type table keyed by deviceKey(device); startCameraPipeline reads it with a
     * default of 0 for unknown devices.
     */
    public static final SparseIntArray cameraTypes = new SparseIntArray();
    /**
     * Comparator used to order the shared size lists that buildCommonSizes returns.
     */
    public static final SortComparator sizeComparator = new SortComparator(8);
    public MultiRoleHandler broadcastManager;
    public MultiRoleHandler encoderConfig;
    public AdViewBase mainWorker;
    public AdViewBase subWorker;
    public LocationManager locationManager;
    public SharedPreferences prefs;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public Handler cameraHandler;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader cameraImageReader;
    public ImageReader overlayImageReader;
    public WeakReference previewViewRef;
    public WeakReference secondPreviewViewRef;
    public Surface cameraSurface;
    public Surface overlaySurface;
    public CaptureRequest.Builder captureRequestBuilder;
    public USBAudio secondAudio;
    public AudioTrack audioTrack;
    public AudioDeviceInfo audioOutputDevice;
    public ByteBuffer audioBuffer;
    public PowerManager.WakeLock wakeLock;
    public DeviceManager deviceManager;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public CameraHttpServer motionHost;
    public EglRenderer eglRenderer;
    public CameraRecorder cameraRecorder;
    public AudioRecord mixRecord;
    public WatermarkOverlay watermarkOverlay;
    public AudioRecord audioRecord;
    public MediaProjection mediaProjection;
    public ByteBuffer pixelBuffer;
    public RendererHolder rendererHolder;
    public Future primaryFuture;
    public Future secondaryFuture;
    public WeakReference leftMeterRef;
    public WeakReference rightMeterRef;
    /**
     * Default 640x480 until startCameraPipeline stores the requested size; pickPreviewSize
     * measures its candidates against these two values.
     */
    public int previewWidth = 640;
    public int previewHeight = 480;
    public int cameraMode = UVCCamera.mjpegFourcc;
    public long frameInterval = 0L;
    public boolean motionEnabled = false;
    public boolean liveStreamingRequested = false;
    public boolean autoRecord = false;
    public String recordFileName = "";
    public boolean uploadManualRecording = false;
    public String camera1Name = "";
    public String camera2Name = "";
    public String pairName = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    /**
     * Volatile so other threads see the change; releaseCaptureResources clears both flags.
     */
    public volatile boolean closing = false;
    public volatile boolean isRestarting = false;
    public float mixVolume = 1.0F;
    public float builtInMicMixVolume = 1.0F;
    /**
     * Cleared together with overlayCameraRef when the referenced USB device is detached.
     */
    public WeakReference usbDeviceRef = null;
    public WeakReference overlayCameraRef = null;
    public final GrowableByteBuffer growableBuffer;
    public int audioSampleRate;
    public int audioChannelConfig;
    public int audioEncoding;
    public int sampleRate;
    public int channelCount;
    /**
     * Volatile zoom value passed to each camera as it connects.
     */
    public volatile float zoomLevel;
    public final MotionDetection motionDetector;
    public boolean cameraBusy;
    public boolean previewPaused;
    public boolean audioPaused;
    public final ExecutorService executor;
    public final FrameCallback frameCallback;
    public int activeCameraIndex;
    public boolean keepScreenOn;
    public boolean recordingRequested;
    public String cameraId;
    public boolean screenCaptureActive;
    public boolean cameraOpened;
    public int captureWidth;
    public int captureHeight;
    public int overlayWidth;
    public int overlayHeight;
    public final LevelMeter levelMeter;
    public final CompositeBridge frameBuffer;
    /**
     * recordedBytes and maxFileBytes feed the size line of formatElapsedTime; a limit of 0 or
     * Long.MAX_VALUE hides that line.
     */
    public long recordedBytes;
    public long maxFileBytes;
    public boolean lowStorage;
    public final CameraServiceTask serviceTask;
    public int recordSeconds;
    /**
     * Flipped on every formatElapsedTime call while recording is paused, so the PAUSE marker
     * alternates between calls.
     */
    public boolean pauseBlink;
    public final Object lock;
    public final UsbCameraFrameCallback primaryFrameCallback;
    public final UsbCameraFrameCallback secondaryFrameCallback;
    public final TaggedHolder primaryErrorCallback;
    public final CameraStateCallback secondaryErrorCallback;
    public final UsbImageListener overlayImageListener;
    public final ProjectionCallback projectionCallback;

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
    public final void releasePreviewSurface() {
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
    public final long getAvailableStorageBytes() {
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
     */
    public final void handleDeviceDetached(final UsbDevice device) {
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
    public final android.util.Size pickPreviewSize(final List sizes) {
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
    public final void applyCaptureRequest() {
        final CameraHttpServer server = this.motionHost;
        if (server == null || !server.serverStarted && !this.isStreaming()) {
            return;
        }
        // Runs before sampleRate and channelCount are handed to the server below.
        this.startAudioCapture();
        final boolean videoChanged = this.configureLiveSize();
        final boolean audioChanged = this.motionHost.setVideoSize(this.sampleRate, this.channelCount);
        // A change in video or audio format invalidates what receivers already got: RTMP
        // publishers must resend both headers and the RTMP state is reset.
        if (videoChanged || audioChanged) {
            final CameraHttpServer changedServer = this.motionHost;
            // Make RTMP publishers send their stream headers again
            for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) changedServer.rtmpPublishers) {
                publisher.videoHeaderSent = false;
                publisher.audioHeaderSent = false;
            }
            changedServer.rtmpState.reset();
            // Restart running SRT sessions with the new format
            for (SRTPublisher publisher : (CopyOnWriteArrayList<SRTPublisher>) changedServer.srtPublishers) {
                // Only running SRT sessions with a known url are restarted; restarting is set
                // between stop and start and the new session takes the server's current size,
                // frame rate and audio format.
                if (publisher.isRunning()) {
                    final String url = publisher.url;
                    if (url != null) {
                        publisher.stop();
                        publisher.restarting = true;
                        publisher.start(url, changedServer.videoWidth, changedServer.videoHeight,
                                changedServer.videoFrameRate, changedServer.audioSampleRate,
                                changedServer.audioChannelCount);
                    }
                }
            }
        }
        this.stopAudioWhenIdle();
        final CameraHttpServer currentServer = this.motionHost;
        // The status update is sent only when the server itself is started, not for streaming
        // alone.
        if (currentServer.serverStarted) {
            if (currentServer.rtspStreamer.isActive()) {
                this.motionHost.restartRtsp();
                this.motionHost.restartRtsp();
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
    public final void updatePreviewSize(final int surfaceWidth, final int surfaceHeight) {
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
        this.releasePreviewSurface();
        if (this.overlayImageReader != null) {
            final UsbImageListener listener = this.overlayImageListener;
            // The reader is closed while holding the listener's monitor, so code that locks that
            // listener cannot run against a reader being closed.
            synchronized (listener) {
                this.overlayImageReader.close();
                this.overlayImageReader = null;
            }
        }
        synchronized (this.levelMeter) {
            this.levelMeter.reset();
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
        if (UVCCamera.isHevcFourcc(fourcc) && !OsVersion.isAtLeastQ()) {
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
                uvcCamera.connect(state, cameraTypes.get(deviceKey(device), 0), this.zoomLevel);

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
                            this.startUsbAudio(state, this.audioSampleRate, this.audioChannelConfig, this.audioEncoding);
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
                                this.setupUsbAudio(this.deviceManager.getDeviceState(currentAudioDevice), this.audioSampleRate, this.audioChannelConfig, this.audioEncoding, true);
                            }
                        }
                        if (this.usbAudio == null) {
                            this.setupUsbAudio(state, this.audioSampleRate, this.audioChannelConfig, this.audioEncoding, false);
                        }
                    }
                }

                // Each slot gets its own decoder helper by format (MultiRoleHandler for H.264,
                // AdViewBase for HEVC), its own error and frame callbacks, and its own display
                // name.
                if (this.primaryCamera == null) {
                    this.primaryCamera = uvcCamera;
                    if (uvcCamera.previewFormat == UVCCamera.h264Fourcc) {
                        this.broadcastManager = new MultiRoleHandler(uvcCamera, this);
                    } else if (UVCCamera.isHevcFourcc(uvcCamera.previewFormat)) {
                        this.mainWorker = new AdViewBase(uvcCamera, this);
                    }
                    uvcCamera.setErrorCallback(this.primaryErrorCallback);
                    uvcCamera.setFrameCallback(this.primaryFrameCallback);
                    this.camera1Name = getDeviceDisplayName(device, state);
                } else if (this.secondaryCamera == null) {
                    this.secondaryCamera = uvcCamera;
                    if (uvcCamera.previewFormat == UVCCamera.h264Fourcc) {
                        this.encoderConfig = new MultiRoleHandler(uvcCamera, this);
                    } else if (UVCCamera.isHevcFourcc(uvcCamera.previewFormat)) {
                        this.subWorker = new AdViewBase(uvcCamera, this);
                    }
                    uvcCamera.setErrorCallback(this.secondaryErrorCallback);
                    uvcCamera.setFrameCallback(this.secondaryFrameCallback);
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
                    this.saveAudioSettings(this.audioSampleRate, this.audioChannelConfig, this.audioEncoding);
                }
            } catch (Exception e) {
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
            this.watermarkOverlay.updateWatermark(this.getOutputWidth(), this.getOutputHeight());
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
    public final ArrayList buildCommonSizes() {
        final UVCCamera leftCamera = this.primaryCamera;
        final UVCCamera rightCamera = this.secondaryCamera;
        if (leftCamera != null && rightCamera != null) {
            final int[] formats = new int[] {
                    UVCCamera.mjpegFourcc, UVCCamera.h264Fourcc, UVCCamera.h265Fourcc, UVCCamera.hevcFourcc, UVCCamera.yuyvFourcc
            };
            final SparseArray leftSizeMap = leftCamera.getSizesByFormat();
            final SparseArray rightSizeMap = rightCamera.getSizesByFormat();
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
    public final UVCCamera getCameraAt(final int index) {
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
    public final void postToExecutor(final Runnable task) {
        try {
            this.executor.execute(task);
        } catch (Exception ignored) {
            this.showMessage(1, this, this.getString(com.gallalio.android.usbdualcamera.R.string.app_busy_prompt));
        }
    }
}
