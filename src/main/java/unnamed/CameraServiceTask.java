/*
 * Runnable that performs one action on a USB camera service, chosen by the task id fixed at
 * construction. The actions release cameras, resize the display, rebuild USB audio, update capture
 * requests, start and stop recording and motion detection, cycle the video output preference, stop
 * the publisher and HTTP server, and run a periodic storage check. Some tasks lead to others: id 2
 * posts id 3 to the main thread, and id 4 posts a dispatch runnable. Id 13 reposts itself through
 * the service handler while recording continues. Ids above 13 restart the recording.
 */
package unnamed;

import androidx.documentfile.provider.DocumentFile;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

public final class CameraServiceTask implements Runnable {
    public final int taskId;
    public final USBCameraService service;

    public CameraServiceTask(final USBCameraService service, final int taskId) {
        this.taskId = taskId;
        this.service = service;
    }

    @Override
    public final void run() {
        USBCameraService service = this.service;
        String deviceName;
        switch (taskId) {
            case 0:
                // The camera description is taken before the cameras are released, and it fills
                // the eject prompt.
                deviceName = service.describeCameras();
                service.releaseCameras();
                service.showMessage(
                        1,
                        service,
                        service.getString(R.string.safely_eject_prompt, deviceName));
                return;
            case 1:
                // The display is resized to the stored screen size, then the capture request is
                // refreshed and the overlay camera opened, in that order.
                service.resizeVirtualDisplay(service.screenWidth, service.screenHeight);
                service.updateCaptureRequest();
                service.openOverlayCamera();
                return;
            case 2:
                // USB audio is rebuilt only when idle: not recording, no motion detection running
                // and the camera not busy.
                if (service.usbAudio != null
                        && !service.isRecording()
                        && !service.motionDetector.isRunning()
                        && !service.cameraBusy) {
                    UsbDevice usbDevice = service.usbAudio.getUsbDevice();
                    if (usbDevice != null) {
                        USBAudio usbAudio = service.usbAudio;
                        // The field is cleared and the old instance released, then setupUsbAudio
                        // builds a new one from the device's state and the stored bit depth,
                        // sample rate and channel count.
                        service.usbAudio = null;
                        usbAudio.release();
                        service.setupUsbAudio(
                                service.deviceManager.getDeviceState(usbDevice),
                                service.audioBitResolution,
                                service.audioSampleRate,
                                service.audioChannelCount,
                                true);
                        // Once audio is rebuilt, task 3 refreshes the capture request on the main
                        // thread.
                        service.runOnMainThread(new CameraServiceTask(service, 3));
                    }
                }
                return;
            case 3:
                service.updateCaptureRequest();
                return;
            case 4:
                // Does nothing when no camera is attached; otherwise a dispatch runnable with code
                // 2, carrying this task, is posted to the main thread.
                if (!service.hasAnyCamera()) return;
                service.runOnMainThread(new DispatchRunnable(2, this));
                return;
            case 5:
                // Recording does not start while motion detection runs or the camera is busy.
                if (service.motionDetector.isRunning() || service.cameraBusy) return;
                service.startRecording(false);
                return;
            case 6:
                // Ids 6 and 7 do the same thing: motion detection stops first, then recording.
                service.stopMotionDetection();
                service.stopRecording(false);
                return;
            case 7:
                service.stopMotionDetection();
                service.stopRecording(false);
                return;
            case 8:
                service.releaseOverlaySurface();
                return;
            case 9:
                MotionDetection motionDetection = service.motionDetector;
                // Both outcomes clear cameraBusy. With no camera, status 16 is sent and the
                // detector released; otherwise detection starts and status 15 is sent.
                if (!service.hasAnyCamera()) {
                    service.cameraBusy = false;
                    service.sendStatusUpdate(16, -1);
                    motionDetection.release();
                } else {
                    motionDetection.start();
                    service.cameraBusy = false;
                    service.sendStatusUpdate(15, -1);
                }
                return;
            case 10:
                // Both pipelines stop before the device manager is closed; a failure to close is
                // printed and the task still ends.
                service.stopPrimaryPipeline();
                service.stopSecondaryPipeline();
                try {
                    CaptureSession captureSession = service.deviceManager;
                    if (captureSession != null) captureSession.close();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 11:
                // Cycle through the video output modes 0..2
                int v = AppUtils.parseIntOrDefault(0, service.prefs.getString("video_output", "0"))
                        + 1;
                // For example, a stored 2 plus 1 gives 3, which wraps to 0.
                if (v > 2) v = 0;

                final SharedPreferences.Editor edit = service.prefs.edit();
                edit.putString("video_output", Integer.toString(v));
                // The new value is committed before the settings are applied and status 14 is
                // sent.
                edit.commit();
                service.applyVideoOutputSettings();
                service.sendStatusUpdate(14, -1);
                return;
            case 12:
                service.stopPublisher(null);
                CameraHttpServer httpServer = service.httpServer;
                // The HTTP server is stopped only if it exists and has started.
                if (httpServer != null && httpServer.serverStarted) {
                    httpServer.stopServer();
                }
                return;
            case 13:
                // The check does anything only while recording; once recording stops, nothing is
                // reposted and the cycle ends.
                if (service.isRecording()) {
                    final boolean value = service.recordingMotion;
                    // When looping is on for the current mode, motion or normal, a new recording
                    // file is opened.
                    if (value ? service.loopRecordingMotion : service.loopRecording) {
                        service.openRecordingFile(value);
                    }

                    // Size of the current recording, preferring the file descriptor's size
                    CameraRecorder recorder = service.recorder;
                    long recordedSize;
                    recordedSizeKnown:
                    {
                        // With no source the size is 0. Otherwise the file descriptor's stat size
                        // is used, falling back to the document's length when the descriptor is
                        // null or throws.
                        if ((DocumentFile) recorder.source == null) {
                            recordedSize = 0L;
                        } else {
                            try {
                                ParcelFileDescriptor fileDescriptor = (ParcelFileDescriptor) recorder.fileDescriptor;
                                if (fileDescriptor != null) {
                                    recordedSize = fileDescriptor.getStatSize();
                                    break recordedSizeKnown;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            recordedSize = ((DocumentFile) recorder.source).length();
                        }
                    }
                    service.recordedBytes = recordedSize;
                    // A second recorder's size, when one exists, is added so the total covers both
                    // outputs.
                    CameraRecorder encoder = service.encoder;
                    if (encoder != null) {
                        long encodedSize;
                        encodedSizeKnown:
                        {
                            if ((DocumentFile) encoder.source == null) {
                                encodedSize = 0L;
                            } else {
                                try {
                                    ParcelFileDescriptor fileDescriptor = (ParcelFileDescriptor) encoder.fileDescriptor;
                                    if (fileDescriptor != null) {
                                        encodedSize = fileDescriptor.getStatSize();
                                        break encodedSizeKnown;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                encodedSize = ((DocumentFile) encoder.source).length();
                            }
                        }
                        service.recordedBytes += encodedSize;
                    }

                    // Free space is read again on every check; a negative value skips the
                    // low-space stop.
                    service.maxFileBytes = service.getFreeSpace();
                    Log.w(
                            "SpaceChecker",
                            "C: "
                                    + service.recordedBytes
                                    + " S: "
                                    + service.maxFileBytes);
                    // Below 80 MiB (83,886,080 bytes) of free space, recording stops, status 24 is
                    // sent and a warning is shown, and the check is not reposted.
                    if (service.maxFileBytes >= 0
                            && service.maxFileBytes < 80 * 1024 * 1024) // 80M
                    {
                        service.stopRecording(service.recordingMotion);
                        service.sendStatusUpdate(24, -1);
                        service.showMessage(
                                1, service, service.getString(R.string.not_enough_space_warning));
                    } else {
                        // Restart the recording before the file reaches the 4 GB limit
                        if (service.fourGbLimit && service.recordedBytes >= 3900000000L) {
                            // The 3,900,000,000-byte threshold stays about 395 MB below
                            // 4,294,967,296 bytes; the recording restarts in the same mode.
                            boolean z = service.recordingMotion;
                            if (service.isRecording()) {
                                service.stopRecorders(z);
                                service.startRecording(z);
                                // The new recording posts its own check: this chain ends here, so one runs on.
                                return;
                            }
                        }
                        Handler handler = service.handler;
                        if (handler != null) {
                            // Otherwise this same task runs again after 4800 ms; without a handler
                            // the checks stop.
                            handler.postDelayed(this, 4800L);
                        }
                    }
                }
                return;
            default:
                // Ids above 13 restart the recording in its current mode, unless it is paused or
                // not recording.
                if (!service.isRecordingPaused()) {
                    final boolean z = service.recordingMotion;
                    if (service.isRecording()) {
                        service.stopRecorders(z);
                        service.startRecording(z);
                    }
                }
        }
    }
}
