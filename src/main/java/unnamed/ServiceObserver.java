package unnamed;

import android.hardware.usb.UsbDevice;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * The service's listener on its USB monitor (CaptureSession). A camera that appears is opened by
 * the auto-open task (SwitchableRunnable mode 18); a USB audio device that appears while a camera
 * runs without USB audio is asked for. A device that is ready is opened on the service's worker: a
 * camera through CameraOpenTask, an audio device as the USB audio input. A device that goes away
 * closes its camera pipeline or its audio; once no camera is left, status 22 goes out (the activity
 * then exits when exit_after_disconnect is on). Every event ends with status 34, the device
 * summary.
 */
public final class ServiceObserver implements DeviceListener {
    public final USBCameraService service;
    /** Set once a camera open was asked for; later cameras open only with auto_open_second_camera. */
    public boolean opened;

    public ServiceObserver(USBCameraService service) {
        this.service = service;
    }

    /** CameraOpenTask calls this as it starts: a camera open is under way. */
    public static void prepare(ServiceObserver observer) {
        observer.opened = true;
    }

    /** A UVC camera or a non-UVC camera the service drives itself. */
    public static boolean isCamera(UsbDevice device) {
        return CaptureSession.isCameraDevice(device) || USBCameraService.isSuperCamera(device);
    }

    @Override
    public void onAttach(UsbDevice device) {
        if (isCamera(device)) {
            service.runOnMainThread(new SwitchableRunnable(this, device, 18, false));
        } else if (USBCameraService.hasAudioInput(device) && service.hasAnyCamera()
                && USBCameraService.getAudioInput(service) == null
                && service.prefs.getBoolean("preferred_usb_audio_input", true)) {
            service.deviceManager.requestPermission(device);
        }
        service.sendStatusUpdate(34, -1);
    }

    @Override
    public void onDeviceReady(final UsbDevice device, final DeviceState state) {
        if (isCamera(device)) {
            // Audio is always looked for; other USB audio inputs are tried first when preferred,
            // and further cameras are asked for when auto_open_second_camera is on.
            service.postTask(new CameraOpenTask(this, device, state, true,
                    service.prefs.getBoolean("preferred_usb_audio_input", true),
                    service.prefs.getBoolean("auto_open_second_camera", true)));
        } else if (USBCameraService.hasAudioInput(device)) {
            service.postTask(() -> {
                if (USBCameraService.getAudioInput(service) == null) {
                    USBCameraService.openAudioInput(service, state, true);
                    service.runOnMainThread(new CameraServiceTask(service, 3));
                }
            });
        }
        service.sendStatusUpdate(34, -1);
    }

    @Override
    public void onDetach(final UsbDevice device, String name) {
        service.postTask(() -> {
            final UVCCamera primary = service.primaryCamera;
            final UVCCamera secondary = service.secondaryCamera;
            final boolean wasCamera = service.hasAnyCamera();
            if (primary != null && device.equals(primary.getUsbDevice())
                    || service.superCamera != null && device.equals(service.superCamera.getUsbDevice())) {
                service.stopPrimaryPipeline();
            } else if (secondary != null && device.equals(secondary.getUsbDevice())) {
                service.stopSecondaryPipeline();
            } else {
                service.closeDevice(device);
            }
            if (wasCamera && !service.hasAnyCamera()) {
                opened = false;
                service.sendStatusUpdate(22, -1);
            }
            service.sendStatusUpdate(34, -1);
        });
    }

    @Override
    public void onCancel(UsbDevice device) {
        // Refused or unopenable: with no camera open, the next camera that appears opens again.
        if (isCamera(device) && !service.hasAnyCamera()) {
            opened = false;
        }
        service.sendStatusUpdate(34, -1);
    }
}
