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
package com.gallalio.android.usbdualcamera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.serenegiant.glutils.AbstractRendererHolder;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import unnamed.AppUtils;
import unnamed.AudioCaptureThread;
import unnamed.AudioMixer;
import unnamed.CameraCallback;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.FrameCallback;
import unnamed.FrameRateCounter;
import unnamed.GrowableByteBuffer;
import unnamed.ImageFrameListener;
import unnamed.MjpegStreamer;
import unnamed.MotionDetector;
import unnamed.NotificationAction;
import unnamed.NotificationApi26;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.NotificationStyle;
import unnamed.OverlayRenderer;
import unnamed.ProjectionCallback;
import unnamed.RecordOutput;
import unnamed.RecordStatusRunnable;
import unnamed.RecordStopTask;
import unnamed.RecordTimerTask;
import unnamed.ServiceHelper;
import unnamed.StatusListener2;
import unnamed.StreamServer;
import unnamed.UsbDeviceMonitor;

public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener2 {
    public ServiceHelper serviceHelper;
    public SharedPreferences prefs;
    public VirtualDisplay virtualDisplay;
    public USBAudio usbAudio;
    public Handler cameraHandler;
    public CameraDevice cameraDevice;
    public ImageReader imageReader;
    public Handler handler;
    public ImageReader overlayImageReader;
    public WeakReference previewViewRef;
    public WeakReference overlayViewRef;
    public Surface previewSurface;
    public Surface overlaySurface;
    public CaptureRequest.Builder captureRequestBuilder;
    public AudioManager audioManager;
    public USBAudio usbAudio2;
    public PowerManager.WakeLock wakeLock;
    public UsbDeviceMonitor usbMonitor;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public StreamServer streamServer;
    public SuperCamera superCamera;
    public CameraRecorder recorder;
    public CameraRecorder secondaryRecorder;
    public AudioCaptureThread audioThread;
    public AudioRecord audioRecord;
    public Timer recordTimer;
    public MotionDetector motionDetector;
    public AudioRecord outputAudioRecord;
    public MediaProjection mediaProjection;
    public ByteBuffer pixelBuffer;
    public RendererHolder rendererHolder;
    public StaticLayout infoLayout;
    public Future captureFuture;
    public Future audioFuture;
    public WeakReference leftMeterRef;
    public WeakReference rightMeterRef;
    /**
     * Set once startScreenCapture has built its virtual display, and never cleared in the code
     * shown, so a later startScreenCapture call that finds no renderer reports status 30 instead
     * of starting again.
     */
    public boolean projectionStarted = false;
    public boolean screenCaptureEnabled = false;
    public boolean hevcBypass = false;
    public boolean h264Bypass = false;
    public boolean mjpgBypass = false;
    /**
     * Initial value 16; nothing in the methods shown reads or changes it.
     */
    public int alignment = 16;
    public boolean loopRecording = false;
    public boolean loopRecordingMotion = false;
    public boolean labelVisible = false;
    public int animateMode = 0;
    public String customText = "";
    public final TextPaint textPaint = new TextPaint();
    public boolean showMemUsage = false;
    /**
     * Volatile, because other threads may read or write it along with isRestarting; both are
     * checked by isScreenCaptureActive.
     */
    public volatile boolean autoStartProjection = true;
    public volatile boolean isRestarting = false;
    public float scaleFactor = 1.0F;
    /**
     * Shared with the audio path; startRecording locks on it to reset the read and write indexes,
     * so a recording never begins with stale samples.
     */
    public final GrowableByteBuffer audioBuffer;
    public int frameIndex;
    /**
     * Identifies the current view binding; unbindViews does nothing unless it is passed this same
     * id, and then sets it back to 0.
     */
    public int bindingId;
    /**
     * Cleared by unbindViews and required by limitVolume, which caps the volume only while a
     * preview is bound.
     */
    public volatile boolean previewBound;
    public boolean recordingInterrupted;
    public final ExecutorService executor;
    public final ExecutorService audioExecutor;
    public final ExecutorService audioExecutor2;
    public final FrameCallback primaryFrameCallback;
    public final FrameCallback secondaryFrameCallback;
    public final FrameCallback superFrameCallback;
    public int previewMode;
    public boolean notifyPending;
    public volatile boolean audioPlaying;
    public boolean overlayEnabled;
    public int overlayWidth;
    public int overlayHeight;
    public final FrameRateCounter cameraFrameCounter;
    public final FrameRateCounter screenFrameCounter;
    /**
     * Both counters are set to zero by startRecording each time a recording starts.
     */
    public long recordedBytes;
    public long recordedDuration;
    public boolean recordingMotion;
    public final RecordStatusRunnable recordStatusRunnable;
    /**
     * Set to 0 whenever the record timer is created or cancelled.
     */
    public int recordSeconds;
    public boolean overlayPending;
    public final AudioMixer audioMixer;
    public final OverlayRenderer overlayRenderer;
    /**
     * Guards outputAudioRecord, which stopAudioCapture stops but does not release.
     */
    public final Object lock;
    public final boolean[] flipHorizontal;
    public final boolean[] flipVertical;
    public long lastFrameTime;
    public final CameraCallback cameraCallback;
    public final ImageFrameListener previewImageListener;
    public final ImageFrameListener overlayImageListener;
    /**
     * Full display size in pixels, stored before startScreenCapture scales the capture size down
     * into overlayWidth and overlayHeight.
     */
    public int screenWidth;
    public int screenHeight;
    public final ProjectionCallback projectionCallback;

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
            String fileName = (String) recorder.fileName;
            RecordOutput output = (RecordOutput) recorder.output;
            builder.append(fileName);
            // The stop task gets the old output and an index, 0 for the primary and 1 for the
            // secondary, so it can finish that file after this recorder object has been replaced.
            this.recorder.stop(new RecordStopTask(this, silent, output, 0));
        }
        this.recorder = new CameraRecorder(this);
        CameraRecorder second = this.secondaryRecorder;
        if (second != null && second.recording) {
            String fileName = (String) second.fileName;
            RecordOutput output = (RecordOutput) second.output;
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(fileName);
            this.secondaryRecorder.stop(new RecordStopTask(this, silent, output, 1));
            this.secondaryRecorder = new CameraRecorder(this);
        }
        if (builder.length() == 0) {
            return;
        }
        String s = builder.toString();
        showToast(1, this, getString(com.gallalio.android.usbdualcamera.R.string.save) + "\"" + s + "\"");
    }

    /**
     * True only while capture is enabled, automatic projection is allowed, no restart is in
     * progress and a projection exists.
     */
    public final boolean isScreenCaptureActive() {
        return screenCaptureEnabled && autoStartProjection && !isRestarting && mediaProjection != null;
    }

    /**
     * Returns true and reports status 0 if recording is already running, so repeated calls are
     * harmless. Otherwise it reports status 1 and returns false on any failed check. The audio
     * buffer is reset before the readiness check, so even a refused start empties it.
     */
    public final boolean startRecording(boolean motion) {
        if (isRecording()) {
            notifyStatus(0, -1);
            return true;
        }
        if (!canRecord()) {
            notifyStatus(1, -1);
            return false;
        }
        synchronized (this.audioBuffer) {
            GrowableByteBuffer buffer = this.audioBuffer;
            buffer.readIndex = 0;
            buffer.writeIndex = 0;
            // Shrink a buffer that has grown past its initial size
            if (buffer.data.length > 8192) {
                buffer.data = new byte[8192];
                buffer.overflow = false;
            }
        }
        if (!isServiceReady()) {
            notifyStatus(1, -1);
            return false;
        }
        // Cleared before the recorders start, so a flag left from an earlier session cannot affect
        // the new one.
        recordingInterrupted = false;
        prepareRecording();
        this.recordingMotion = motion;
        if (startRecorders(motion)) {
            recordedBytes = 0L;
            recordedDuration = 0L;
            // Cancels any timer left from an earlier session, so two timers never count
            // recordSeconds at once.
            Timer timer = this.recordTimer;
            if (timer != null) {
                timer.cancel();
                this.recordTimer.purge();
                this.recordTimer = null;
            }
            recordSeconds = 0;
            (this.recordTimer = new Timer(true)).schedule(new RecordTimerTask(this, motion), 1000L, 1000L);
            Handler handler = this.handler;
            if (handler != null) {
                // The first status update is posted half a second after start.
                handler.postDelayed(recordStatusRunnable, 500L);
            }
            // The motion flag chooses which loop setting applies: loopRecordingMotion for
            // motion-triggered recording, loopRecording otherwise.
            if (motion ? loopRecordingMotion : loopRecording) {
                scheduleLoopRecording(motion);
            }
            notifyStatus(0, -1);
            return true;
        }
        notifyStatus(1, -1);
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
                view.setVisibility(0);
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
                    notifyStatus(28, -1);
                }
            }
        }
    }

    /**
     * True when either a camera or the screen capture is active.
     */
    public final boolean isCapturing() {
        return isCameraActive() || isScreenCaptureActive();
    }

    /**
     * Requires overlay mode and a ready service. An existing renderer is only reattached to the
     * view. Otherwise a new pipeline is built only when a projection exists and none was started
     * before. If the projection is missing or the pipeline was already started, status 30 is
     * reported. With a projection but no live view, nothing happens.
     */
    public final void startScreenCapture() {
        if (overlayEnabled && isServiceReady()) {
            if (rendererHolder != null) {
                attachOverlaySurface();
                return;
            }
            if (mediaProjection != null && !projectionStarted) {
                View view = (TextureView) AppUtils.getReferent(overlayViewRef);
                if (view != null) {
                    view.setVisibility(0);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int widthPixels = displayMetrics.widthPixels;
                    int heightPixels = displayMetrics.heightPixels;
                    screenWidth = widthPixels;
                    screenHeight = heightPixels;
                    // Scale the capture down to half the maximum video width, keeping the aspect ratio
                    int maxWidth = getMaxVideoWidth() >> 1;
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
                    startOverlayDrawing();
                    (overlayImageReader = ImageReader.newInstance(overlayWidth, overlayHeight, 1, 2)).setOnImageAvailableListener(overlayImageListener, cameraHandler);
                    rendererHolder.addSurface(overlayImageReader.hashCode(), overlayImageReader.getSurface(), false);
                    projectionStarted = true;
                    // The virtual display draws straight into the renderer's input surface, at the
                    // scaled size and the real display density.
                    virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCaptureOverlay", overlayWidth, overlayHeight, displayMetrics.densityDpi, 16,
                            rendererHolder.getSurface(), null, null);
                    notifyStatus(28, -1);
                    return;
                }
            } else {
                notifyStatus(30, -1);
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
            NotificationManager manager = new NotificationHelper(this).notificationManager;
            if ((sdkInt >= 26 ? NotificationApi26.getNotificationChannel(manager, "usb_dual_camera_default_id") : null) == null) {
                String string = getString(com.gallalio.android.usbdualcamera.R.string.app_name);
                NotificationChannel channel = new NotificationChannel("usb_dual_camera_default_id", string, 3);
                channel.enableLights(false);
                channel.enableVibration(false);
                // The importance is changed after the channel is constructed and before it is
                // registered, so the registered value is the one set here.
                channel.setImportance(2);
                if (sdkInt >= 26) {
                    NotificationApi26.createNotificationChannel(manager, channel);
                }
            }
        }
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, "usb_dual_camera_default_id");
        notificationBuilder.setFlag(16);
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(title);
        notificationBuilder.contentText = NotificationBuilder.limitLength(text);
        notificationBuilder.contentIntent = activity;
        int smallIcon = isRecording() ? com.gallalio.android.usbdualcamera.R.drawable.ic_notify_app_rec
                : com.gallalio.android.usbdualcamera.R.drawable.ic_notify_app;
        Notification base = notificationBuilder.notification;
        base.icon = smallIcon;
        base.when = System.currentTimeMillis();
        notificationBuilder.priority = 1;
        notificationBuilder.setFlag(2);
        // The three PendingIntents share request code 0 but carry different actions, so Android
        // keeps them as separate intents that each reach this service.
        if (isServiceReady()) {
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
            if (streamServer != null) {
                StringBuilder builder = new StringBuilder(256);
                if (streamServer.started) {
                    builder.append(getString(com.gallalio.android.usbdualcamera.R.string.server_start));
                }
                if (streamServer.isRtmpPushing()) {
                    if (builder.length() > 0) {
                        builder.append("\r\n");
                    }
                    builder.append(getString(com.gallalio.android.usbdualcamera.R.string.rtmp_pushing));
                }
                NotificationStyle style = new NotificationStyle();
                style.bigText = NotificationBuilder.limitLength(builder.toString().trim());
                notificationBuilder.setStyle(style);
            }
            int recordIcon = isRecording() ? com.gallalio.android.usbdualcamera.R.drawable.ic_notify_record_stop
                    : com.gallalio.android.usbdualcamera.R.drawable.ic_notify_record;
            String string = getString(isRecording() ? com.gallalio.android.usbdualcamera.R.string.stop
                    : com.gallalio.android.usbdualcamera.R.string.record);
            NotificationAction recordAction = new NotificationAction(recordIcon, string, recordService);
            ArrayList actions = notificationBuilder.actions;
            actions.add(recordAction);
            int serverIcon = streamServer != null && streamServer.started ? com.gallalio.android.usbdualcamera.R.drawable.ic_notify_server_off
                    : com.gallalio.android.usbdualcamera.R.drawable.ic_notify_server;
            String string1 = getString(com.gallalio.android.usbdualcamera.R.string.server);
            actions.add(new NotificationAction(serverIcon, string1, serverService));
            String string2 = getString(com.gallalio.android.usbdualcamera.R.string.snapshot);
            actions.add(new NotificationAction(com.gallalio.android.usbdualcamera.R.drawable.ic_notify_snapshot, string2, snapshotService));
        }
        Notification notification = notificationBuilder.build();
        // Assigned after build(), so it replaces every flag the builder set.
        notification.flags = 98;
        return notification;
    }

    /**
     * True if any of the three cameras is in state 1 or state 3. Null cameras are skipped.
     */
    public final boolean isAnyCameraOpening() {
        UVCCamera primary = this.primaryCamera;
        UVCCamera secondary = this.secondaryCamera;
        SuperCamera superCam = this.superCamera;
        if (primary != null) {
            int state = primary.state;
            if (state == 1 || state == 3) {
                return true;
            }
        }
        if (secondary != null) {
            int state = secondary.state;
            if (state == 1 || state == 3) {
                return true;
            }
        }
        if (superCam != null) {
            int state = superCam.state;
            if (state == 1 || state == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * The capture thread is only told to stop through its running flag. It is not joined, so it
     * may still be finishing its last read when this returns.
     */
    public final void stopAudioCapture() {
        AudioCaptureThread thread = this.audioThread;
        if (thread != null) {
            thread.running = false;
        }
        this.audioThread = null;
        AudioRecord record = this.audioRecord;
        if (record != null) {
            // A failing stop is ignored. The finally block still releases the recorder and clears
            // the field, so a broken AudioRecord is never reused.
            try {
                record.stop();
            } catch (Exception e) {} finally {
                this.audioRecord.release();
                this.audioRecord = null;
            }
        }
        synchronized (lock) {
            AudioRecord outputRecord = this.outputAudioRecord;
            // The output capture is stopped under lock but not released or set to null. Because
            // the field stays set, stopScreenCapture keeps the projection that feeds it.
            if (outputRecord != null && outputRecord.getRecordingState() != 1) {
                this.outputAudioRecord.stop();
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
     * Ignored unless the id matches the current binding. It always removes frame callbacks and
     * meter references. Audio playback is switched off here unless background playback is allowed.
     * With releaseViews, it also hides and forgets both TextureViews, rebuilds the overlay
     * registration and closes the Camera2 device. previewBound is cleared in every matching call.
     */
    public final void unbindViews(int id, boolean releaseViews) {
        if (bindingId != id) {
            return;
        }
        bindingId = 0;
        if (!prefs.getBoolean("background_audio_playback", true)) {
            audioPlaying = false;
        }
        UVCCamera primary = this.primaryCamera;
        UVCCamera secondary = this.secondaryCamera;
        SuperCamera superCam = this.superCamera;
        if (primary != null) {
            primary.setFrameCallback(null);
        }
        if (secondary != null) {
            secondary.setFrameCallback(null);
        }
        if (superCam != null) {
            superCam.setFrameCallback(null);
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
                view.setVisibility(8);
            }
            Reference reference = previewViewRef;
            if (reference != null) {
                reference.clear();
            }
            previewViewRef = null;
            View view1 = (TextureView) AppUtils.getReferent(overlayViewRef);
            if (view1 != null) {
                view1.setVisibility(8);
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
        previewBound = false;
    }

    /**
     * True if the server has viewers or is pushing over RTMP or SRT. Always false without a
     * server.
     */
    public final boolean isStreaming() {
        StreamServer server = this.streamServer;
        if (server == null) {
            return false;
        }
        return server.hasViewers() || this.streamServer.isRtmpPushing() || this.streamServer.isSrtPushing();
    }

    /**
     * Stops audio capture only when neither recorder is busy and the server needs no audio, has no
     * audio clients and is not pushing RTMP.
     */
    public final void stopAudioWhenNoNeed() {
        if (!recorder.isBusy()) {
            CameraRecorder second = this.secondaryRecorder;
            if (second == null || !second.isBusy()) {
                StreamServer server = this.streamServer;
                if (!server.needsAudio() && server.audioClients.isEmpty() && !this.streamServer.isRtmpPushing()) {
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
            CameraRecorder second = this.secondaryRecorder;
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
        cameraFrameCounter.reset();
        Surface surface = previewSurface;
        if (surface != null) {
            surface.release();
            previewSurface = null;
        }
        View view = (TextureView) AppUtils.getReferent(previewViewRef);
        if (view != null) {
            view.setVisibility(8);
        }
    }

    public final boolean hasSecondaryRecorder() {
        return secondaryRecorder != null;
    }

    /**
     * After the publishers stop, it releases the encoders that nothing still needs, then reports
     * status 7 if any streaming remains, or ends audio capture if it can and reports status 9.
     */
    public final void stopPublishing(String url) {
        StreamServer server = this.streamServer;
        if (server == null) {
            return;
        }
        MjpegStreamer mjpegStreamer = server.mjpegStreamer;
        com.gallalio.android.Adts.Encoder encoder = server.aacEncoder;
        CopyOnWriteArrayList srtPublishers = server.srtPublishers;
        CopyOnWriteArrayList rtmpPublishers = server.rtmpPublishers;
        search: {
            // A null url stops every publisher, otherwise only the matching one
            if (url == null) {
                for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) rtmpPublishers) {
                    publisher.stop();
                }
                rtmpPublishers.clear();
                for (SRTPublisher publisher : (CopyOnWriteArrayList<SRTPublisher>) srtPublishers) {
                    publisher.stop();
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
                publisher.stop();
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
                publisher.stop();
            }
        }
        if (rtmpPublishers.isEmpty() && srtPublishers.isEmpty()) {
            // While the server runs, keep the encoders its clients still need
            if (server.started) {
                if (!server.needsAudio()) {
                    encoder.release();
                }
                if (!server.needsPrimaryVideo()) {
                    server.stopPrimaryVideoEncoder();
                }
                if (!server.needsSecondaryVideo()) {
                    server.stopSecondaryVideoEncoder();
                }
                if (!server.needsMjpeg() && mjpegStreamer.isRunning()) {
                    mjpegStreamer.stop();
                }
            } else {
                encoder.release();
                server.stopPrimaryVideoEncoder();
                server.stopSecondaryVideoEncoder();
                if (mjpegStreamer.isRunning()) {
                    mjpegStreamer.stop();
                }
            }
        }
        if (isStreaming()) {
            notifyStatus(7, -1);
            return;
        }
        stopAudioWhenNoNeed();
        notifyStatus(9, -1);
    }

    /**
     * Both conditions are needed: the server must be marked started and its thread still running.
     */
    public final boolean isServerAlive() {
        StreamServer server = this.streamServer;
        return server.started && server.serverThread.isRunning();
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
        stopAudioWhenNoNeed();
        notifyStatus(1, -1);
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

    public final void limitVolume() {
        // Cap the media volume at 30 percent while USB audio is played back
        if (previewBound && audioPlaying && (usbAudio != null || usbAudio2 != null) && prefs.getBoolean("audio_volume_limit", true)) {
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
    public final void stopScreenCapture() {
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
        if (projection != null && outputAudioRecord == null) {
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
        screenFrameCounter.reset();
        releaseOverlaySurface();
        View view = (TextureView) AppUtils.getReferent(overlayViewRef);
        if (view != null) {
            view.setVisibility(8);
        }
    }
}
