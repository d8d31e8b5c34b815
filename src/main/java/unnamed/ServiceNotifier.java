/*
 * Serves two callback interfaces from one object bound to the service. On the Camera2 side,
 * onOpened stores the device, sets up the YUV reader and an optional preview surface, builds a
 * preview request and asks for a session. onDisconnected and onError close the device. Each of
 * these ends by notifying cameraLock, so an opener blocked on it resumes. On the UVC side, each
 * frame callback goes unchanged to mainStatusSender, including the preprocess result.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.view.Surface;
import android.view.TextureView;

import com.gallalio.android.USBVideo.IFrameCallback;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The service's camera notifier, in two roles. As the Camera2 state callback of the overlay
 * camera (openOverlayCamera) it builds the capture session when the camera opens: a YUV
 * ImageReader that feeds previewImageListener, plus the preview view's surface when one is shown,
 * then wakes the thread waiting on cameraLock. As a UVC frame callback (the primary slot and the
 * combined camera in CameraOpenTask) it hands every call to the primary camera's frame callback,
 * mainStatusSender, so both paths treat primary frames alike.
 */
public final class ServiceNotifier extends CameraDevice.StateCallback implements IFrameCallback {
    public final USBCameraService service;

    public ServiceNotifier(USBCameraService service) {
        this.service = service;
    }

    private void wakeOpener() {
        synchronized (service.cameraLock) {
            service.cameraLock.notifyAll();
        }
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        final USBCameraService service = this.service;
        // Stored before the setup, so the device is reachable through the service even if the
        // setup below throws.
        service.cameraDevice = camera;
        try {
            final ArrayList<Surface> targets = new ArrayList<>();
            // Up to two images can be held at once. The listener runs on cameraHandler and must
            // close each image, or the reader stops delivering frames.
            final ImageReader reader = ImageReader.newInstance(service.cameraWidth, service.camera2Height, ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(service.previewImageListener, service.cameraHandler);
            service.imageReader = reader;
            targets.add(reader.getSurface());
            final TextureView view = (TextureView) AppUtils.getReferent(service.previewViewRef);
            final SurfaceTexture texture = view == null ? null : view.getSurfaceTexture();
            // The preview view is held by reference and may be gone or have no texture yet; then
            // only the reader gets frames. The texture's buffer size is set to the capture size so
            // the preview surface receives frames of that size.
            if (texture != null) {
                texture.setDefaultBufferSize(service.cameraWidth, service.camera2Height);
                service.previewSurface = new Surface(texture);
                targets.add(service.previewSurface);
            }
            final CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface target : targets) {
                builder.addTarget(target);
            }
            service.captureRequestBuilder = builder;
            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    service.captureSession = session;
                    try {
                        // Configuration completes asynchronously on cameraHandler, possibly after
                        // wakeOpener has already run. A woken opener can therefore see
                        // captureSession still unset.
                        session.setRepeatingRequest(builder.build(), null, service.cameraHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    session.close();
                }
            }, service.cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the setup threw, so the opener is not left waiting on a failed setup.
        wakeOpener();
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        camera.close();
        // Clears the field only when it still holds this device, so a callback from an older
        // device does not wipe a newer one.
        if (service.cameraDevice == camera) {
            service.cameraDevice = null;
        }
        wakeOpener();
    }

    @Override
    public final void onError(CameraDevice camera, int error) {
        // The error code is not used; any error is handled as a disconnect.
        onDisconnected(camera);
    }

    @Override
    public final boolean onFramePreprocess(ByteBuffer frame, int width, int height, int format) {
        return service.mainStatusSender.onFramePreprocess(frame, width, height, format);
    }

    @Override
    public final void onFrame(ByteBuffer frame, int width, int height) {
        service.mainStatusSender.onFrame(frame, width, height);
    }

    @Override
    public final void onStillFrame(ByteBuffer frame, int width, int height) {
        service.mainStatusSender.onStillFrame(frame, width, height);
    }

    @Override
    public final void onFrameSizeChanged(int width, int height) {
        service.mainStatusSender.onFrameSizeChanged(width, height);
    }

    @Override
    public final void onFrameRateUpdated(float frameRate) {
        service.mainStatusSender.onFrameRateUpdated(frameRate);
    }
}
