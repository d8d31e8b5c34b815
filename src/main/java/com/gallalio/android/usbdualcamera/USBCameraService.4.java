/*
 * Runs the USB camera pipeline inside a service: one or two UVC cameras or one combined camera,
 * optional USB audio, a local recorder, a second recorder, and a stream server held in motionHost.
 * For each audio buffer, mixAudio adds built-in microphone and playback-capture audio. For each
 * video frame, encodeFrame feeds the H.264, HEVC and AV1 encoders and the MJPEG clients, and
 * returns any EGL surface it rendered. handleFrame can then draw from that surface into the
 * recorder and serve one queued snapshot. The stop methods tear down one side of the pipeline and
 * clear the shared buffers and queues; `lock` guards audioRecord and bufferLock guards
 * sharedBuffer.
 */
package com.gallalio.android.usbdualcamera;

import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Encoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import unnamed.AppUtils;
import unnamed.CameraFrameCallback;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.CameraStatusCallback;
import unnamed.ClientStatusListener;
import unnamed.DeviceInfo;
import unnamed.DeviceRegistry;
import unnamed.FrameCounter;
import unnamed.FrameSize;
import unnamed.InputSurface;
import unnamed.PermissionUtils;
import unnamed.RecordingVideoEncoder;
import unnamed.SaveSnapshotsTask;
import unnamed.ServiceAction;
import unnamed.ServiceHelper;
import unnamed.ServiceRunnable;
import unnamed.SnapshotFile;
import unnamed.SnapshotJob;
import unnamed.StreamServer;
import unnamed.SwitchableRunnable;
import unnamed.VideoEncoder;

/**
 * The service is also the status callback for the RTMP publishers and a client-status listener, so
 * the stream server and cameras report back through it.
 */
public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback,
    ClientStatusListener {

    public CameraFrameCallback broadcastManager;
    public CameraFrameCallback encoderConfig;
    public CameraStatusCallback mainWorker;
    public CameraStatusCallback subWorker;
    public SharedPreferences prefs;
    public USBAudio usbAudio;
    public HandlerThread cameraThread;
    public AudioTrack playbackTrack;
    public Handler cameraHandler;
    public ArrayList frameBuffers;
    public AudioDeviceInfo audioDevice;
    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public ImageReader overlayImageReader;
    public WeakReference callbackRef;
    public Surface overlaySurface;
    public USBAudio secondaryUsbAudio;
    public AudioTrack outputTrack;
    public AudioDeviceInfo audioDeviceSecondary;
    public ByteBuffer sharedBuffer;
    public PowerManager.WakeLock wakeLock;
    public DeviceRegistry deviceManager;
    public UVCCamera primaryCamera;
    public UVCCamera secondaryCamera;
    public StreamServer motionHost;
    public SuperCamera superCamera;
    public CameraRecorder recorder;
    public CameraRecorder encoder;
    public AudioRecord micRecord;
    public InputSurface eglHelper;
    public AudioRecord mixRecord;
    public AudioRecord audioRecord;
    public MediaProjection mediaProjection;
    public ByteBuffer pixelBuffer;
    public RendererHolder rendererHolder;
    public AudioDeviceInfo audioInputDevice;
    public WeakReference contextRef;
    /**
     * The bypass flags below skip the matching encoder only for a single camera whose mode passes
     * the format check in encodeFrame; with two cameras open, the encoders always run.
     */
    public boolean liveStreamingRequested = false;
    public boolean hevcBypass = false;
    public boolean h264Bypass = false;
    public int previewWidth = 640;
    public int previewHeight = 480;
    /**
     * Starts in MJPEG mode; encodeFrame compares this value against the H.264 and MJPEG fourccs to
     * decide what it must encode itself.
     */
    public int cameraMode = UVCCamera.mjpegFourcc;
    public boolean motionEnabled = false;
    /**
     * Pending SnapshotJob entries; handleFrame removes one per frame, under the list's own
     * monitor.
     */
    public final LinkedList leftQueue = new LinkedList();
    public final LinkedList pendingEvents = new LinkedList();
    /**
     * Snapshot files collected while leftQueue drains, handed to SaveSnapshotsTask as one batch
     * once the queue is empty.
     */
    public final ArrayList outputFiles = new ArrayList();
    public final ArrayList doneFiles = new ArrayList();
    /**
     * Guards sharedBuffer, which both stop methods null out.
     */
    public final Object bufferLock = new Object();
    public long frameCount = 0L;
    public boolean displayGps = false;
    public boolean labelVisible = false;
    /**
     * Read on the audio path and written elsewhere, hence volatile; mixAudio mixes the built-in
     * microphone only while this is true.
     */
    public volatile boolean micEnabled = true;
    /**
     * Set by mixAudio when starting the microphone recorder fails, so it does not retry on every
     * buffer.
     */
    public volatile boolean closing = false;
    public volatile boolean autoStartProjection = true;
    /**
     * Set when playback capture could not be created; blocks retries in mixAudio until
     * stopOutputRecord clears it.
     */
    public volatile boolean isRestarting = false;
    /**
     * micVolume scales the USB buffer itself, builtInMicMixVolume the microphone samples, and
     * outputMixGain the captured playback samples.
     */
    public float micVolume = 1.0f;
    public float scale = 1.0f;
    public float builtInMicMixVolume = 1.0f;
    public float outputMixGain = 1.0f;
    public int frameSkip;
    public int sampleRate;
    public int channelCount;
    public volatile float audioLevel;
    public int bitResolution;
    public volatile boolean levelMonitoring;
    public final MotionDetection motionDetector;
    public boolean cameraBusy;
    public final ExecutorService audioExecutor;
    public final ExecutorService workerExecutor;
    public final FrameCounter totalFrameCounter;
    public final FrameCounter mainFrameCounter;
    public final FrameCounter subFrameCounter;
    public boolean cameraReady;
    public final Object cameraLock;
    public boolean pendingRestart;
    public int retryCount;
    public final ServiceHelper serviceHelper;
    public boolean notificationShown;
    /**
     * Guards audioRecord, which mixAudio creates and reads and stopOutputRecord releases.
     */
    public final Object lock;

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
        postWorkerTask(new SwitchableRunnable(this, device, 16, false));
    }

    /**
     * Reports the audio format for whichever USB audio sources are open, or null when there are
     * none. Each branch calls updateAudioFormat before reading sampleRate and channelCount. With
     * two sources the bit resolution is given as 0 instead of either device's value.
     */
    public final FrameSize getAudioConfig() {
        USBAudio audioCam1 = usbAudio;
        USBAudio audioCam2 = secondaryUsbAudio;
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
        if (!motionHost.hasAnyClient() && !recorder.isAudioActive()) {
            CameraRecorder liveEncoder = encoder;
            if (liveEncoder == null || !liveEncoder.isAudioActive()) {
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
        USBAudio cam2 = secondaryUsbAudio;
        // Microphone mixing needs at least one USB audio source, the mic switch on, and no earlier
        // failure.
        if ((cam1 != null || cam2 != null) && micEnabled && !closing) {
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
                            audioRecord = USBCameraService.createPlaybackRecord(mediaProjection, sampleRate, channelCount, size);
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
        if (motionHost.needsVideoEncode()) {
            // AVC is skipped only when h264Bypass is set, a single camera is open, and that camera
            // runs in H.264 mode.
            if ((!h264Bypass || primaryCamera != null && secondaryCamera != null || cameraMode != UVCCamera.h264Fourcc) && motionHost.needsAvc()) {
                Encoder h264Encoder = motionHost.h264Encoder;
                FlvPublisher flvWriter = motionHost.flvPublisher;
                CopyOnWriteArrayList rtmpClients = motionHost.rtmpPublishers;
                VideoEncoder mediaEncoder = motionHost.avcEncoder;
                if (motionHost.useHwEncoder) {
                    if (!mediaEncoder.isRunning()) {
                        motionHost.configureAvc(width, height);
                        motionHost.defaultWidth = width;
                        motionHost.defaultHeight = height;
                    } else if (motionHost.defaultWidth != width || motionHost.defaultHeight != height) {
                        mediaEncoder.stop();

                        for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) rtmpClients) {
                            client.ready = false;
                            client.headerSent = false;
                        }
                        flvWriter.reset();

                        motionHost.configureAvc(width, height);
                        motionHost.defaultWidth = width;
                        motionHost.defaultHeight = height;
                    }
                } else if (h264Encoder.handle != 0L) {
                    if (motionHost.defaultWidth != width || motionHost.defaultHeight != height) {
                        h264Encoder.close();

                        for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) rtmpClients) {
                            client.ready = false;
                            client.headerSent = false;
                        }
                        flvWriter.reset();

                        motionHost.configureAvc(width, height);
                        motionHost.defaultWidth = width;
                        motionHost.defaultHeight = height;
                    }
                } else {
                    motionHost.configureAvc(width, height);
                    motionHost.defaultWidth = width;
                    motionHost.defaultHeight = height;
                }

                InputSurface inputSurface;
                // Encoders with an EGL input get the frame rendered once into a shared surface
                if (motionHost.useHwEncoder && (inputSurface = motionHost.avcEncoder.inputSurface) != null && inputSurface.usesEs3Context) {
                    if (eglHelper != null) {
                        surface = eglHelper.renderToSurface(frameBuffer, width, height);
                        if (motionHost.useHwEncoder) {
                            motionHost.avcEncoder.encodeFromSurface(surface, width, height);
                        }

                        // With no FLV clients the FLV writer is reset after every encode, so it
                        // never holds data.
                        if (motionHost.flvClients.isEmpty()) {
                            motionHost.flvPublisher.reset();
                        }
                    }
                } else {
                    Encoder softEncoder = motionHost.h264Encoder;
                    // Rewinds the buffer because an earlier consumer may have moved its position.
                    frameBuffer.position(0);
                    if (motionHost.useHwEncoder) {
                        motionHost.avcEncoder.encode(frameBuffer, width, height);
                    } else {
                        ByteBuffer encodedData = softEncoder.encodeI420(frameBuffer, width, height);
                        if (encodedData != null) {
                            boolean keyFrame = softEncoder.isLastFrameKeyFrame();
                            ByteBuffer spsPpsHeader = null;
                            // SPS/PPS is attached only to key frames; otherwise a null header with
                            // length 0 is sent.
                            if (keyFrame) {
                                spsPpsHeader = softEncoder.getSpsPps();
                            }

                            motionHost.sendH264Frame(encodedData, encodedData.remaining(), spsPpsHeader, spsPpsHeader == null ? 0 : spsPpsHeader.remaining(), keyFrame, width, height, RTMPPublisher.nativeMicroTime());
                        }
                    }

                    if (motionHost.flvClients.isEmpty()) {
                        motionHost.flvPublisher.reset();
                    }
                }
            }

            // HEVC is skipped only when hevcBypass is set, a single camera is open, and its mode
            // passes UVCCamera.isRecordableFormat.
            if ((!hevcBypass || primaryCamera != null && secondaryCamera != null || !UVCCamera.isRecordableFormat(cameraMode)) && motionHost.needsHevc()) {
                VideoEncoder hevcEncoder = motionHost.hevcEncoder;
                if (!hevcEncoder.isRunning()) {
                    motionHost.configureHevc(width, height);
                    motionHost.defaultWidth = width;
                    motionHost.defaultHeight = height;
                } else if (motionHost.defaultWidth != width || motionHost.defaultHeight != height) {
                    hevcEncoder.stop();

                    for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) motionHost.rtmpPublishers) {
                        client.ready = false;
                        client.headerSent = false;
                    }
                    motionHost.flvPublisher.reset();

                    motionHost.configureHevc(width, height);
                    motionHost.defaultWidth = width;
                    motionHost.defaultHeight = height;
                }

                InputSurface inputSurface = motionHost.hevcEncoder.inputSurface;
                if (inputSurface != null && inputSurface.usesEs3Context) {
                    if (eglHelper != null) {
                        if (surface == null) {
                            surface = eglHelper.renderToSurface(frameBuffer, width, height);
                        }

                        motionHost.hevcEncoder.encodeFromSurface(surface, width, height);
                        if (motionHost.flvClients.isEmpty()) {
                            motionHost.flvPublisher.reset();
                        }
                    }
                } else {
                    frameBuffer.position(0);
                    motionHost.hevcEncoder.encode(frameBuffer, width, height);
                    if (motionHost.flvClients.isEmpty()) {
                        motionHost.flvPublisher.reset();
                    }
                }
            }

            // AV1 has no bypass check and runs whenever the stream server asks for it.
            if (motionHost.needsAv1()) {
                VideoEncoder av1Encoder = motionHost.av1Encoder;
                if (!av1Encoder.isRunning()) {
                    motionHost.configureAv1(width, height);
                    motionHost.defaultWidth = width;
                    motionHost.defaultHeight = height;
                } else if (motionHost.defaultWidth != width || motionHost.defaultHeight != height) {
                    av1Encoder.stop();

                    for (RTMPPublisher client : (CopyOnWriteArrayList<RTMPPublisher>) motionHost.rtmpPublishers) {
                        client.ready = false;
                        client.headerSent = false;
                    }
                    motionHost.flvPublisher.reset();

                    motionHost.configureAv1(width, height);
                    motionHost.defaultWidth = width;
                    motionHost.defaultHeight = height;
                }

                InputSurface inputSurface = motionHost.av1Encoder.inputSurface;
                if (inputSurface != null && inputSurface.usesEs3Context) {
                    if (eglHelper != null) {
                        if (surface == null) {
                            surface = eglHelper.renderToSurface(frameBuffer, width, height);
                        }

                        motionHost.av1Encoder.encodeFromSurface(surface, width, height);
                        if (motionHost.flvClients.isEmpty()) {
                            motionHost.flvPublisher.reset();
                        }
                    }
                } else {
                    frameBuffer.position(0);
                    motionHost.av1Encoder.encode(frameBuffer, width, height);
                    if (motionHost.flvClients.isEmpty()) {
                        motionHost.flvPublisher.reset();
                    }
                }
            }

            // MJPEG clients are served when a camera is present, motion detection is on, or the
            // camera is not in MJPEG mode.
            if ((!isCameraMissing() || motionEnabled || cameraMode != UVCCamera.mjpegFourcc) && motionHost.hasMjpegClients()) {
                frameBuffer.position(0);
                // While stopRequested is set, new frames are dropped instead of queued, so at most
                // one JPEG conversion is handed to the I/O executor at a time.
                if (!motionHost.stopRequested) {
                    motionHost.stopRequested = true;

                    // Output is sized at two bytes per pixel, e.g. 1280x720 gives 1,843,200 bytes,
                    // and the buffer only grows. JPEG quality is 75.
                    int maxJpegSize = width * height * 2;
                    if (motionHost.spareBuffer == null || motionHost.spareBuffer.capacity() < maxJpegSize) {
                        motionHost.spareBuffer = ByteBuffer.allocateDirect(maxJpegSize);
                    }

                    motionHost.pendingFrames = UVCCamera.nativeI420ToJpeg(frameBuffer, motionHost.spareBuffer, width, height, 75);
                    motionHost.ioExecutor.execute(motionHost.restartTask);
                }
            }

            return surface;
        }

        motionHost.stopAvcEncoders();
        motionHost.stopHevcEncoder();
        VideoEncoder av1Encoder = motionHost.av1Encoder;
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
        if (recorder.isVideoActive()) {
            recorder2 = recorder;
            InputSurface eglWindow = ((RecordingVideoEncoder) recorder2.videoEncoder).eglWindow;
            // Recorder encoders with an ES3 EGL window draw straight from the rendered surface;
            // otherwise the raw buffer is written.
            if (eglWindow != null && eglWindow.usesEs3Context && surface != null) {
                recorder2.drawFrame(surface, width, height);
            } else {
                recorder2.writeVideo(frameBuffer, width, height);
            }
        }

        // The unsynchronized isEmpty check is a fast path that skips the lock when no snapshot is
        // pending; only one job is processed per frame.
        if (!leftQueue.isEmpty()) {
            synchronized (leftQueue) {
                SnapshotJob snapshot = (SnapshotJob) leftQueue.remove();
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
                eglHelper = new InputSurface(null, null, width, height);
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
        if (!cameraBusy && (PermissionUtils.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED || AppUtils.targetsAndroid10OrLater(this)) && isRecordingSizeSupported()) {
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
            audioDevice = playbackTrack.getPreferredDevice();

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
        runOnMainThread(new ServiceAction(this, 6));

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
            broadcastManager.release();
        }
        broadcastManager = null;
        if (mainWorker != null) {
            mainWorker.close();
        }
        mainWorker = null;
        // sharedBuffer is cleared under bufferLock so a concurrent holder of the lock never sees
        // it mid-update.
        synchronized (bufferLock) {
            sharedBuffer = null;
        }
        frameBuffers = null;
        totalFrameCounter.reset();
        mainFrameCounter.reset();
        // The second argument, 0 here and 1 in stopSecondaryPipeline, tells the two status updates
        // apart.
        sendStatusUpdate(19, 0);

        leftQueue.clear();
        pendingEvents.clear();
        outputFiles.clear();
        doneFiles.clear();
    }

    /**
     * Mirror of stopPrimaryPipeline for the secondary camera. It releases USB audio and the wake
     * lock only when no primary camera remains, resets the secondary frame counter, and has no
     * combined-camera branch.
     */
    public final void stopSecondaryPipeline() {
        runOnMainThread(new ServiceAction(this, 7));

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
            encoderConfig.release();
        }

        encoderConfig = null;
        if (subWorker != null) {
            subWorker.close();
        }

        subWorker = null;
        synchronized (bufferLock) {
            sharedBuffer = null;
        }

        frameBuffers = null;
        totalFrameCounter.reset();
        subFrameCounter.reset();
        sendStatusUpdate(19, 1);

        leftQueue.clear();
        pendingEvents.clear();
        outputFiles.clear();
        doneFiles.clear();
    }
}
