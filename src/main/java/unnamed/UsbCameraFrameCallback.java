/*
 * Routes USB camera frames into the shared USBCameraService, one instance per camera, selected by
 * mode. Mode 0 is handled by handleFrame when primaryCamera or superCamera is set; any other mode
 * is handled inline in onFrame when secondaryCamera is set. For each frame, the code may schedule
 * a throttled FrameAnalysisTask, feed the level meters and motion detector, merge the frame into
 * service.sharedBuffer according to displayMode, write it to the recorders, and serve queued
 * snapshot requests. With two cameras they share sharedBuffer under stateLock, and in each display
 * mode one side fills its part of the buffer while the other side pushes the merged frame.
 */
package unnamed;

import android.opengl.EGLSurface;

import com.gallalio.android.USBVideo.IFrameCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

public final class UsbCameraFrameCallback implements IFrameCallback {
    /**
     * Per-instance timestamp of the last overlay check that passed the throttle, so each camera
     * throttles independently.
     */
    public long lastFrameTime;
    public final int mode;
    public final USBCameraService service;

    public UsbCameraFrameCallback(USBCameraService service, int i) {
        this.mode = i;
        this.service = service;
        // Starting at 0 makes the first frame's elapsed time equal to the current time in
        // milliseconds, so the first check passes unless overlayRefreshInterval is larger than
        // that.
        this.lastFrameTime = 0;
    }

    private final void onSizeChanged(int i, int i2) {
    }

    private final void onRawFrame(ByteBuffer byteBuffer, int i, int i2) {
    }

    private final void onProcessedFrame(ByteBuffer byteBuffer, int i, int i2) {
    }

    @Override
    public final void onFrame(ByteBuffer byteBuffer, int i, int i2) {
        // Mode 0 delegates to handleFrame; every other mode takes the branch below, which does
        // nothing unless secondaryCamera is set.
        switch (this.mode) {
            case 0:
                handleFrame(byteBuffer, i, i2);
                return;
            default:
                if (this.service.secondaryCamera != null) {
                    // Saving is true when a save task exists while the encoder is recording, or
                    // when snapshot requests are queued.
                    boolean saving = (this.service.hasSaveTask() && this.service.encoder.isVideoRecording())
                            || !this.service.pendingEvents.isEmpty();
                    // Recording is true when the recorder is recording, the HTTP server needs
                    // encoded video, or leftQueue holds entries.
                    boolean recording = this.service.recorder.isVideoRecording() || this.service.httpServer.needsVideoEncode()
                            || !this.service.leftQueue.isEmpty();
                    // Overlay analysis runs only when there is overlay content and the frame will
                    // be recorded or saved.
                    if (this.service.hasOverlayContent() && (recording || saving)) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long elapsed = currentTimeMillis - this.lastFrameTime;
                        // Throttle: with a 500 ms interval and a last check at 10000, a frame at
                        // 10300 is skipped and one at 10600 passes. lastFrameTime advances even if
                        // a new task is not submitted.
                        if (elapsed >= this.service.overlayRefreshInterval) {
                            this.lastFrameTime = currentTimeMillis;
                            Future overlayFuture2 = this.service.overlayFuture2;
                            // At most one analysis task is in flight on this executor; a new one
                            // is submitted only when the previous Future is missing or done.
                            if (overlayFuture2 == null || overlayFuture2.isDone()) {
                                this.service.overlayFuture2 = this.service.overlayExecutor2.submit(new FrameAnalysisTask(this, i, i2, elapsed));
                            }
                        }
                    }
                    int remaining = byteBuffer.remaining();
                    // Without a primary camera this side behaves as a single camera. Level
                    // metering and motion detection run when recording or when the detector is
                    // running, and recorder output is written only when recording.
                    if (this.service.primaryCamera == null) {
                        if (recording || this.service.motionDetector.isRunning()) {
                            this.service.audioLevelMeter.process(byteBuffer, i, i2);
                            if (this.service.motionDetector.isRunning()) {
                                this.service.motionDetector.submitFrame(byteBuffer, i, i2);
                            }
                            if (recording) {
                                this.service.audioLevelMeterSecondary.process(byteBuffer, i, i2);
                                this.service.writeFrame(byteBuffer, i, i2, this.service.osdLeft);
                                // encodeFrame's result is passed unless both cameras are present
                                // when this line runs, in which case null is passed.
                                this.service.handleFrame(byteBuffer, (this.service.primaryCamera != null && this.service.secondaryCamera != null) ? null : this.service.encodeFrame(byteBuffer, i, i2), i, i2);
                            }
                        }
                    } else {
                        // Merging happens only when the service has active outputs and the
                        // recorder is recording, leftQueue is non-empty, or the service is busy.
                        if (USBCameraService.hasActiveOutputs(this.service) && (this.service.recorder.isVideoRecording() || !this.service.leftQueue.isEmpty() || this.service.isBusy())) {
                            synchronized (this.service.stateLock) {
                                int displayMode = this.service.displayMode;
                                // In mode 3 this side draws its frame as a picture-in-picture at
                                // pipX, pipY, pipWidth and pipHeight into the full frame already
                                // in sharedBuffer, then pushes it. The buffer must already hold at
                                // least one full frame, which handleFrame provides.
                                if (displayMode == 3) {
                                    Buffer sharedBuffer = this.service.sharedBuffer;
                                    if (sharedBuffer != null && sharedBuffer.capacity() >= remaining) {
                                        this.service.updatePipRect(i, i2);
                                        UVCCamera.nativePipI420FrameBuffer(this.service.sharedBuffer, byteBuffer, i, i2, i, i2,
                                                this.service.pipX, this.service.pipY, this.service.pipWidth, this.service.pipHeight);
                                        USBCameraService.pushFrame(this.service, this.service.sharedBuffer, i, i2);
                                    }
                                } else if (displayMode == 1) {
                                    Buffer sharedBuffer = this.service.sharedBuffer;
                                    // Modes 1 and 2 need a buffer twice the frame size. For a
                                    // 640×480 frame with 460800 bytes remaining, this allocates
                                    // 921600 bytes. This side writes the right or lower half but
                                    // does not push.
                                    if (sharedBuffer == null || sharedBuffer.capacity() != remaining * 2) {
                                        this.service.sharedBuffer = ByteBuffer.allocateDirect(remaining * 2);
                                    }
                                    UVCCamera.nativeStereoI420FrameRightBuffer(this.service.sharedBuffer, byteBuffer, false, false, i, i2);
                                } else if (displayMode == 2) {
                                    Buffer sharedBuffer = this.service.sharedBuffer;
                                    if (sharedBuffer == null || sharedBuffer.capacity() != remaining * 2) {
                                        this.service.sharedBuffer = ByteBuffer.allocateDirect(remaining * 2);
                                    }
                                    UVCCamera.nativeUpDownI420FrameDownBuffer(this.service.sharedBuffer, byteBuffer, false, false, i, i2);
                                }
                            }
                        }
                        // Saving uses osdRight and writes to the encoder only while it is still
                        // recording, so each check is repeated here.
                        if (saving) {
                            this.service.audioLevelMeter.process(byteBuffer, i, i2);
                            this.service.audioLevelMeterSecondary.process(byteBuffer, i, i2);
                            this.service.writeFrame(byteBuffer, i, i2, this.service.osdRight);
                            CameraRecorder encoder = this.service.encoder;
                            if (encoder != null && encoder.isVideoRecording()) {
                                this.service.encoder.writeVideoFrame(byteBuffer, i, i2);
                            }
                            // The unlocked emptiness check avoids taking the lock on most frames;
                            // the check is repeated under the lock.
                            if (!this.service.pendingEvents.isEmpty()) {
                                synchronized (this.service.pendingEvents) {
                                    if (this.service.pendingEvents.isEmpty()) {
                                        // Another thread may have emptied the queue between the
                                        // two checks, so this exits the whole callback.
                                        return;
                                    }
                                    RecordingTask request = (RecordingTask) this.service.pendingEvents.remove();
                                    // Each frame serves at most one queued request, taken from the
                                    // head of the queue.
                                    boolean saved = request.process(byteBuffer, i, i2);
                                    if (saved) {
                                        // A file is recorded only when labelVisible is set, the
                                        // request was not skipped and it has a destination. Once
                                        // the queue drains, all collected files are copied to an
                                        // array, the list is cleared, and the array goes to a
                                        // single SaveSnapshotsTask.
                                        if (this.service.labelVisible && !request.skipped) {
                                            if (request.destination != null) {
                                                SnapshotFile item = new SnapshotFile(this.service.getApplicationContext(), request.destination, request.fileName);
                                                this.service.doneFiles.add(item);
                                            }
                                            if (this.service.pendingEvents.isEmpty()) {
                                                SnapshotFile[] items = new SnapshotFile[this.service.doneFiles.size()];
                                                this.service.doneFiles.toArray(items);
                                                this.service.doneFiles.clear();
                                                new SaveSnapshotsTask(this.service).execute(items);
                                            }
                                        }
                                    } else {
                                        // A failed save shows the snapshot_error string instead of
                                        // recording a file.
                                        this.service.showMessage(0, this.service, this.service.getString(R.string.snapshot_error));
                                    }
                                }
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override
    public final boolean onFramePreprocess(ByteBuffer byteBuffer, int i, int i2, int i3) {
        // Both modes return the same answer, whether the service needs frame processing.
        switch (this.mode) {
            case 0:
                return USBCameraService.needsFrameProcessing(this.service);
            default:
                return USBCameraService.needsFrameProcessing(this.service);
        }
    }

    @Override
    public final void onFrameRateUpdated(float f) {
        switch (this.mode) {
            case 0:
                // FPS updates are posted to the main thread only when showFps is set. The last
                // argument is 0 for mode 0 and 1 for all other modes.
                if (this.service.showFps) {
                    this.service.runOnMainThread(new FrameRateUpdate(this, f, 0));
                    return;
                }
                return;
            default:
                if (this.service.showFps) {
                    this.service.runOnMainThread(new FrameRateUpdate(this, f, 1));
                    return;
                }
                return;
        }
    }

    @Override
    public final void onFrameSizeChanged(int i, int i2) {
        switch (this.mode) {
            case 0:
                // Only mode 0 records the preview size and sends a status update; the other modes
                // ignore size changes.
                this.service.previewWidth = i;
                this.service.previewHeight = i2;
                this.service.sendStatusUpdate(20, -1);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onStillFrame(ByteBuffer byteBuffer, int i, int i2) {
    }

    private final void handleFrame(ByteBuffer byteBuffer, int i, int i2) {
        // Does nothing unless primaryCamera or superCamera is set. The overlay throttle below
        // matches onFrame's, but it uses overlayFuture and overlayExecutor and also runs when the
        // service is busy.
        if (this.service.primaryCamera != null || this.service.superCamera != null) {
            boolean recording = this.service.recorder.isVideoRecording() || this.service.httpServer.needsVideoEncode()
                    || !this.service.leftQueue.isEmpty();
            if (this.service.hasOverlayContent() && (recording || this.service.isBusy())) {
                long currentTimeMillis = System.currentTimeMillis();
                long elapsed = currentTimeMillis - this.lastFrameTime;
                if (elapsed >= this.service.overlayRefreshInterval) {
                    this.lastFrameTime = currentTimeMillis;
                    Future overlayFuture = this.service.overlayFuture;
                    if (overlayFuture == null || overlayFuture.isDone()) {
                        this.service.overlayFuture = this.service.overlayExecutor.submit(new FrameAnalysisTask(this, elapsed, i, i2));
                    }
                }
            }
            int remaining = byteBuffer.remaining();
            UVCCamera uVCCamera = this.service.secondaryCamera;
            EGLSurface surface = null;
            // Without a secondary camera this is the single-camera path. It uses osdLeft and
            // returns after handing the frame and the encoded surface to the service.
            if (uVCCamera == null) {
                if (recording || this.service.motionDetector.isRunning()) {
                    this.service.audioLevelMeter.process(byteBuffer, i, i2);
                    if (this.service.motionDetector.isRunning()) {
                        this.service.motionDetector.submitFrame(byteBuffer, i, i2);
                    }
                    if (recording) {
                        this.service.audioLevelMeterSecondary.process(byteBuffer, i, i2);
                        this.service.writeFrame(byteBuffer, i, i2, this.service.osdLeft);
                        // encodeFrame's result is passed unless both cameras are present when this
                        // line runs, in which case null is passed.
                        this.service.handleFrame(byteBuffer, (this.service.primaryCamera == null || this.service.secondaryCamera == null) ? this.service.encodeFrame(byteBuffer, i, i2) : surface, i, i2);
                        return;
                    }
                }
            } else if (recording || this.service.isBusy()) {
                // With a secondary camera attached, frames are handled only while recording or
                // busy, and saving requires both a save task and recording.
                boolean saving = this.service.hasSaveTask() && recording;
                if (USBCameraService.hasActiveOutputs(this.service)) {
                    int displayMode = this.service.displayMode;
                    // Modes 1 and 2 write the left or upper half and push the merged frame at
                    // doubled width or height, so 640×480 is pushed as 1280×480 or 640×960.
                    // Nothing is written when the buffer is smaller than two frames.
                    if (displayMode == 1) {
                        synchronized (this.service.stateLock) {
                            Buffer sharedBuffer = this.service.sharedBuffer;
                            if (sharedBuffer != null && sharedBuffer.capacity() >= remaining * 2) {
                                UVCCamera.nativeStereoI420FrameLeftBuffer(this.service.sharedBuffer, byteBuffer, false, false, i, i2);
                                USBCameraService.pushFrame(this.service, this.service.sharedBuffer, i * 2, i2);
                            }
                        }
                    } else if (displayMode == 2) {
                        synchronized (this.service.stateLock) {
                            Buffer sharedBuffer = this.service.sharedBuffer;
                            if (sharedBuffer != null && sharedBuffer.capacity() >= remaining * 2) {
                                UVCCamera.nativeUpDownI420FrameUpBuffer(this.service.sharedBuffer, byteBuffer, false, false, i, i2);
                                USBCameraService.pushFrame(this.service, this.service.sharedBuffer, i, i2 * 2);
                            }
                        }
                    }
                    // In mode 3 this side supplies the full background frame, resizing
                    // sharedBuffer to exactly one frame, and the other camera overlays onto it and
                    // pushes.
                    if (this.service.displayMode == 3) {
                        synchronized (this.service.stateLock) {
                            Buffer sharedBuffer = this.service.sharedBuffer;
                            if (sharedBuffer == null || sharedBuffer.capacity() != remaining) {
                                this.service.sharedBuffer = ByteBuffer.allocateDirect(remaining);
                            }
                            ((Buffer) byteBuffer).position(0);
                            ((Buffer) this.service.sharedBuffer).position(0);
                            // Both positions were reset to 0 so the copy starts at the beginning
                            // of each buffer.
                            this.service.sharedBuffer.put(byteBuffer);
                        }
                    }
                }
                // Saving routes the frame to the service with a null surface, because the encoded
                // surface is used only on the single-camera path.
                if (saving) {
                    this.service.audioLevelMeter.process(byteBuffer, i, i2);
                    this.service.audioLevelMeterSecondary.process(byteBuffer, i, i2);
                    this.service.writeFrame(byteBuffer, i, i2, this.service.osdLeft);
                    this.service.handleFrame(byteBuffer, null, i, i2);
                }
            }
        }
    }
}
