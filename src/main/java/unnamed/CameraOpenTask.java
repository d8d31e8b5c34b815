/*
 * Opens a newly attached USB video device for the camera service and fits it into the service's
 * one- or two-camera state. The run method stops early in three cases: both slots are held, the
 * device is already open, or its vendor/product pair is in a fixed list. Otherwise it clears the
 * audio format fields and cached items and dispatches a DispatchRunnable. A device for which
 * isSuperCamera is false, while no SuperCamera is open, is connected, sized, given a format and
 * optionally paired with a USB audio input. It is then placed in the primary or secondary slot and
 * started, and once both slots are filled a shared preview size is chosen. Any other device is
 * opened as the service's SuperCamera, but only when no camera is open; every step reads and
 * writes fields of the one service taken from the ServiceObserver.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.widget.Toast;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A single open attempt for one device; every field is final and set only in the constructor, so
 * each attempt with other options needs a new task.
 */
public final class CameraOpenTask implements Runnable{

    public final UsbDevice device;
    public final DeviceState deviceInfo;
    /**
     * When true, run tries to open an audio input after the camera is connected; the stored
     * default device is tried before any scanned device.
     */
    public final boolean selectDefault;
    /**
     * Used only together with selectDefault: it lets run walk the audio device list before the
     * fallback steps in the UVC path, and gates the list walk in the SuperCamera path.
     */
    public final boolean scanAll;
    /**
     * When only one camera is held after this open, permission is requested for each other plain
     * video device; if any request is made, the completion task and status update are not posted.
     */
    public final boolean skipUnknown;
    /**
     * Source of the USBCameraService; prepare is called on it before its service field is read.
     */
    public final ServiceObserver serviceHolder;

    public CameraOpenTask(ServiceObserver serviceHolder, UsbDevice device, DeviceState deviceInfo, boolean selectDefault, boolean scanAll, boolean skipUnknown) {
        this.serviceHolder = serviceHolder;
        this.device = device;
        this.deviceInfo = deviceInfo;
        this.selectDefault = selectDefault;
        this.scanAll = scanAll;
        this.skipUnknown = skipUnknown;
    }

    @Override
    public final void run() {
        // prepare has to run before service is read; the service is then dereferenced throughout
        // run with no null check.
        ServiceObserver.prepare(serviceHolder);
        final USBCameraService cameraService = serviceHolder.service;

        // With both slots filled there is no room for another camera, so the attempt ends with no
        // status update and no dispatch.
        if (cameraService.hasBothCameras()) return;
        // A repeated attach of a device that is already open is ignored in the same silent way.
        if (USBCameraService.isDeviceOpened(cameraService, device)) return;

        // These vendor/product ids are reported instead of being opened
        if ((device.getVendorId() == 0x1B71 && device.getProductId() == 0x3002)
                || (device.getVendorId() == 0x05E1 && device.getProductId() == 0x0408)
                || (device.getVendorId() == 0xEB1A && device.getProductId() == 0x2861)
                || (device.getVendorId() == 0x1C88 && (device.getProductId() == 0x003C || device.getProductId() == 0x003D || device.getProductId() == 0x003E || device.getProductId() == 0x003F || device.getProductId() == 0x1001))
                || (device.getVendorId() == 0x1C88 && device.getProductId() == 0x0007)
                ) {
            // A matching device only causes status 38; nothing is connected, dispatched or
            // released for it.
            cameraService.sendStatusUpdate(38, -1);
            return;
        }

        // Both audio format fields are zeroed so that the dual-camera step can tell whether
        // loadResolutionSettings filled them, and can fall back to the first common audio format
        // when it did not.
        cameraService.audioSampleRate = 0;
        cameraService.audioChannelCount = 0;
        USBCameraService.clearCachedItems(cameraService);
        // The dispatch happens before any device is opened, and it happens on both paths.
        USBCameraService.dispatch(cameraService, new DispatchRunnable(1, this));
        // The UVC path needs both a non-super device and no open SuperCamera; a super device, or
        // any device while a SuperCamera is open, goes to the else-if below.
        if (!USBCameraService.isSuperCamera(device) && USBCameraService.getSuperCamera(cameraService) == null) {
            // The name is computed once and reused in error texts, as the slot name and in the
            // pair name.
            final String deviceName = USBCameraService.getDeviceDisplayName(device, deviceInfo);

            final UVCCamera newCamera = new UVCCamera(cameraService);

            try {
                // The count is read before connect, so it counts only the cameras that were open
                // earlier: 0 means this is the first camera and 1 means it is the second.
                final int cameraCount = cameraService.getCameraCount();
                // For a first camera zoomLevel is reset to 1.0, so that a reduced value from an
                // earlier pair is not passed to connect.
                if (cameraCount == 0)
                    cameraService.zoomLevel = 1.0f;
                // The second argument is the entry for deviceKey(device) in deviceIdCounts, or 0
                // when there is none.
                newCamera.connect(deviceInfo, USBCameraService.deviceIdCounts.get(USBCameraService.deviceKey(device), 0), cameraService.zoomLevel);
                // Only the first camera sets the service-wide preview. The order is the saved
                // resolution for this camera, then the camera's default size, then the fixed
                // fallback below.
                if (cameraCount == 0) {
                    Size size = cameraService.getSavedResolution(newCamera);
                    if (size != null) {
                        USBCameraService.setPreviewWidth(cameraService,size.width);
                        USBCameraService.setPreviewHeight(cameraService,size.height);
                        cameraService.cameraMode = size.format;
                        cameraService.frameInterval = size.frameInterval;
                    } else {
                        size = newCamera.getDefaultSize();
                        if (size != null) {
                            USBCameraService.setPreviewWidth(cameraService,size.width);
                            USBCameraService.setPreviewHeight(cameraService,size.height);
                            cameraService.cameraMode = size.format;
                            cameraService.frameInterval = size.frameInterval;
                        } else {
                            // The fallback is used when neither a saved nor a default size exists:
                            // 640x480 MJPEG with frameInterval 0.
                            USBCameraService.setPreviewWidth(cameraService,640);
                            USBCameraService.setPreviewHeight(cameraService,480);
                            cameraService.cameraMode = UVCCamera.mjpegFourcc;
                            cameraService.frameInterval = 0;
                        }
                    }
                }

                // When a second camera joins, zoomLevel is adjusted to whether the two cameras are
                // the same model.
                if (cameraCount == 1) {
                    boolean sameModel = false;
                    // With the enable_yuyv pref on, sameModel stays false, so the two cameras are
                    // always handled as different models.
                    if (!cameraService.prefs.getBoolean("enable_yuyv", false)) {
                        // The open camera's control block is taken from the primary slot when that
                        // slot is set, otherwise from the secondary slot.
                        final DeviceState openedInfo = (USBCameraService.getPrimaryCamera(cameraService) != null
                                ? USBCameraService.getPrimaryCamera(cameraService)
                                : USBCameraService.getSecondaryCamera(cameraService)).controlBlock;
                        // A null name is passed when the open camera has no control block.
                        sameModel = USBCameraService.isSameModel(deviceInfo.descriptor.productName, openedInfo != null ? openedInfo.descriptor.productName : null);
                    }
                    boolean changed = false;
                    if (sameModel) {
                        // A same-model pair at 1.0 gets the maximum_bandwidth pref divided by 100;
                        // with the default 50 this is 0.5.
                        if (cameraService.zoomLevel == 1.0f) {
                            cameraService.zoomLevel = cameraService.prefs.getInt("maximum_bandwidth", 50) / 100.0f;
                            changed = true;
                        }
                    } else if (cameraService.zoomLevel < 1.0f) {
                        cameraService.zoomLevel = 1.0f;
                        changed = true;
                    }

                    // If zoomLevel is unchanged only a refresh is scheduled; a change restarts the
                    // camera that is already open, so that it picks up the new value.
                    if (!changed) {
                        cameraService.scheduleRefresh();
                    } else if (USBCameraService.getPrimaryCamera(cameraService) != null) {
                        // During the restart newCamera sits in the empty slot, so both slots are
                        // filled while restartCamera runs. The slot is cleared again afterwards so
                        // the slot assignment below still finds it empty.
                        cameraService.secondaryCamera = newCamera;
                        USBCameraService.restartCamera(USBCameraService.getPrimaryCamera(cameraService), cameraService);
                        cameraService.secondaryCamera = null;
                    } else if (USBCameraService.getSecondaryCamera(cameraService) != null) {
                        cameraService.primaryCamera = newCamera;
                        USBCameraService.restartCamera(USBCameraService.getSecondaryCamera(cameraService), cameraService);
                        cameraService.primaryCamera = null;
                    }
                }

                // A false result from applyFormat releases the camera and reports the error with
                // its descriptions. No slot is assigned, and control falls through to the
                // both-cameras check after the try.
                boolean replugRequired = !USBCameraService.applyFormat(newCamera, cameraService);
                if (replugRequired) {
                    final String descriptions = newCamera.getDescriptions();
                    final String error = deviceName + ":" + cameraService.getString(R.string.uvc_error_apply_format_and_resolution2);
                    newCamera.release();
                    USBCameraService.reportError(cameraService, error, descriptions);
                    // The toast is shown only when isRunningFlag is false; the error is reported
                    // either way.
                    if (!USBCameraService.isRunningFlag(cameraService))
                        cameraService.showMessage(Toast.LENGTH_LONG, cameraService, error);
                } else {
                    // When the current audio input sits on the primary camera's USB device, audio
                    // is attached for the new device and the volume limit and mix settings are
                    // reapplied.
                    if (USBCameraService.getPrimaryCamera(cameraService) != null && USBCameraService.getAudioInput(cameraService) != null) {
                        final UsbDevice mixDevice = USBCameraService.getAudioInput(cameraService).getUsbDevice();
                        if (mixDevice != null && mixDevice.equals(USBCameraService.getPrimaryCamera(cameraService).getUsbDevice())) {
                            USBCameraService.attachAudioDevice(cameraService, deviceInfo);
                            cameraService.applyVolumeLimit();
                            cameraService.loadMixVolumeSettings();
                        }
                    }
                    List<UsbDevice> devices;
                    // Audio is chosen only when selectDefault is set and no audio input is open.
                    // devices is kept so the fallback below can reuse the list instead of fetching
                    // it again.
                    if (selectDefault && USBCameraService.getAudioInput(cameraService) == null) {
                        // Without scanAll the first scan is skipped and only the fallback below
                        // runs.
                        if (!scanAll) {
                            devices = null;
                        } else {
                            // The default device is held through a weak reference and may be gone,
                            // in which case it is skipped.
                            final UsbDevice defDevice = (UsbDevice)AppUtils.getReferent(cameraService.usbDeviceRef);
                            if (defDevice != null)
                                USBCameraService.openAudioInput(cameraService, USBCameraService.getUsbMonitor(cameraService).getDeviceState(defDevice), true);
                            if (USBCameraService.getAudioInput(cameraService) == null) {
                                devices = USBCameraService.getAudioDevices(cameraService, device);
                                // Devices that already have permission are opened in turn until
                                // one succeeds. The first device without permission gets a request
                                // and stops the loop, so each walk makes at most one permission
                                // request.
                                for (UsbDevice dev : devices) {
                                    if (USBCameraService.getUsbMonitor(cameraService).hasPermission(dev)) {
                                        USBCameraService.openAudioInput(cameraService, USBCameraService.getUsbMonitor(cameraService).getDeviceState(dev), true);
                                        if (USBCameraService.getAudioInput(cameraService) != null) {
                                            break;
                                        }
                                    } else {
                                        USBCameraService.getUsbMonitor(cameraService).requestPermission(dev);
                                        break;
                                    }
                                }
                            } else {
                                // The default device opened, so no list is needed.
                                devices = null;
                            }
                        }

                        // Fallback order: the new camera's own device (with false as the flag),
                        // then the stored default, then the device list.
                        if (USBCameraService.getAudioInput(cameraService) == null) {
                            USBCameraService.openAudioInput(cameraService, deviceInfo, false);
                            if (USBCameraService.getAudioInput(cameraService) == null) {
                                final UsbDevice defDevice = (UsbDevice)AppUtils.getReferent(cameraService.usbDeviceRef);
                                if (defDevice != null) {
                                    USBCameraService.openAudioInput(cameraService, USBCameraService.getUsbMonitor(cameraService).getDeviceState(defDevice), true);
                                }
                                if (USBCameraService.getAudioInput(cameraService) == null) {
                                    // The list is fetched here only if the first scan did not
                                    // already fetch it.
                                    if (devices == null)
                                        devices = USBCameraService.getAudioDevices(cameraService, device);
                                    // The new camera is not in a slot yet, so this check sees only
                                    // earlier cameras: with no audio devices and one camera
                                    // already held, status 32 is sent instead of scanning.
                                    if (devices.isEmpty() && (USBCameraService.getPrimaryCamera(cameraService) != null || USBCameraService.getSecondaryCamera(cameraService) != null)) {
                                        cameraService.sendStatusUpdate(32, -1);
                                    } else {
                                        for (UsbDevice dev : devices) {
                                            if (USBCameraService.getUsbMonitor(cameraService).hasPermission(dev)) {
                                                USBCameraService.openAudioInput(cameraService, USBCameraService.getUsbMonitor(cameraService).getDeviceState(dev), true);
                                                if (USBCameraService.getAudioInput(cameraService) != null) {
                                                    // Only a device opened by this fallback walk is
                                                    // stored through setListenerRef, as a weak
                                                    // reference.
                                                    USBCameraService.setListenerRef(cameraService, new WeakReference<UsbDevice>(dev));
                                                    break;
                                                }
                                            } else {
                                                USBCameraService.getUsbMonitor(cameraService).requestPermission(dev);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The volume limit and mix settings follow any successful open in this
                        // selection.
                        if (USBCameraService.getAudioInput(cameraService) != null) {
                            cameraService.applyVolumeLimit();
                            cameraService.loadMixVolumeSettings();
                        }
                    }

                    // The primary slot is filled first. Only the primary records the device in
                    // primaryDeviceRef and uses the service's shared notifier as its frame
                    // callback.
                    if (USBCameraService.getPrimaryCamera(cameraService) == null) {
                        cameraService.primaryDeviceRef = new WeakReference<>(device);
                        cameraService.primaryCamera = newCamera;
                        // H.264 gets a MultiRoleHandler and other decodable formats a HevcDecoderHelper;
                        // any other format gets neither.
                        if (newCamera.previewFormat == UVCCamera.h264Fourcc)
                            USBCameraService.setPrimaryMultiRoleHandler(cameraService, new MultiRoleHandler(newCamera, cameraService));
                        else if (UVCCamera.isHevcFourcc(newCamera.previewFormat))
                            USBCameraService.setPrimaryAdViewBase(cameraService, new HevcDecoderHelper(newCamera, cameraService));
                        // Each slot has its own error callback, so a failure reports against the
                        // right slot.
                        newCamera.setErrorCallback(USBCameraService.getPrimaryErrorCallback(cameraService));
                        newCamera.setFrameCallback(cameraService.notifier);

                        USBCameraService.setPrimaryName(cameraService, deviceName);
                    } else if (USBCameraService.getSecondaryCamera(cameraService) == null) {
                        cameraService.secondaryCamera = newCamera;
                        if (newCamera.previewFormat == UVCCamera.h264Fourcc)
                            USBCameraService.setSecondaryMultiRoleHandler(cameraService, new MultiRoleHandler(newCamera, cameraService));
                        else if (UVCCamera.isHevcFourcc(newCamera.previewFormat))
                            USBCameraService.setSecondaryAdViewBase(cameraService, new HevcDecoderHelper(newCamera, cameraService));
                        newCamera.setErrorCallback(USBCameraService.getSecondaryErrorCallback(cameraService));
                        newCamera.setFrameCallback(USBCameraService.getSecondaryFrameCallback(cameraService));
                        USBCameraService.setSecondaryName(cameraService, deviceName);
                    }
                    // The raw callback is set for MJPEG preview in either slot, after the slot's
                    // own callbacks.
                    if (newCamera.previewFormat == UVCCamera.mjpegFourcc)
                        newCamera.setRawCallback(USBCameraService.getRawCallback(cameraService));

                    // The interlaced flag is updated only when a current size is known; otherwise
                    // the earlier value stays.
                    final Size oSize = newCamera.getCurrentSize();
                    if (oSize != null) {
                        USBCameraService.setInterlaced(cameraService, oSize.interlaced);
                    }
                    // Camera and frame settings are applied before startPreview, so the preview
                    // starts with them.
                    USBCameraService.applyCameraSettings(newCamera, cameraService);
                    cameraService.loadFrameSettings();
                    newCamera.startPreview();

                    // The USB speed check runs only after the preview has started.
                    USBCameraService.checkUsb3Speed(cameraService, deviceInfo);

                    // The toast text depends on hasUsbAudio and is followed on a new line by the
                    // list of audio inputs.
                    if (USBCameraService.getAudioInput(cameraService) != null || USBCameraService.getBuiltInAudioInput(cameraService) != null) {
                        cameraService.showMessage(Toast.LENGTH_LONG, cameraService, cameraService.getString(cameraService.hasUsbAudio() ? R.string.external_usb_audio_input : R.string.uvc_built_in_audio_input) + "\n" + cameraService.describeAudioInputs());
                    }
                }
            } catch (Exception e) {
                // On failure newCamera is first removed from any slot it holds, so the service
                // does not keep a released camera. An error from release is swallowed, and the
                // finally block reports the original message with the replug hint.
                if (USBCameraService.getPrimaryCamera(cameraService) == newCamera)
                    cameraService.primaryCamera = null;
                else if (USBCameraService.getSecondaryCamera(cameraService) == newCamera)
                    cameraService.secondaryCamera = null;
                try {
                    newCamera.release();
                } catch (Exception ignored) {
                    // the original error is reported below
                } finally {
                    final String error = e.getMessage() + "\n" + cameraService.getString(R.string.please_replug_the_device);
                    USBCameraService.reportError(cameraService, error, null);
                    if (!USBCameraService.isRunningFlag(cameraService))
                        cameraService.showMessage(Toast.LENGTH_LONG, cameraService, error);
                }
                // Returning here skips pairing and completion, so no status update is sent for a
                // failed open.
                return;
            }

            // This step runs when the open (successful or rejected by applyFormat) leaves both
            // slots filled.
            if (cameraService.hasBothCameras()) {
                final Size size1 = USBCameraService.getPrimaryCamera(cameraService).getCurrentSize();
                final Size size2 = USBCameraService.getSecondaryCamera(cameraService).getCurrentSize();
                // Without a current size for either camera the pair cannot be matched, so the
                // pending state is reset and both cameras are released.
                if (size1 == null || size2 == null) {
                    cameraService.resetPendingState();
                    cameraService.releaseCameras();
                    return;
                }

                final int height1 = size1.height;
                final int width1 = size1.width;
                final int height2 = size2.height;
                final int width2 = size2.width;

                // frameBuffers is read right after this call; an empty list leads to the
                // common_size_no_found message.
                USBCameraService.computeCommonSizes(cameraService);

                boolean forceMjpeg = false;
                // With no common size, stopScreenCapture is called when the primary already runs
                // at the preview size, otherwise stopCapture when the secondary does. The pairing
                // then ends after a refresh and the message, with no completion task.
                if (cameraService.frameBuffers.isEmpty()) {
                    if (width1 == USBCameraService.getPreviewWidth(cameraService) && height1 == USBCameraService.getPreviewHeight(cameraService))
                        USBCameraService.stopScreenCapture(cameraService);
                    else if (width2 == USBCameraService.getPreviewWidth(cameraService) && height2 == USBCameraService.getPreviewHeight(cameraService))
                        USBCameraService.stopCapture(cameraService);
                    cameraService.scheduleRefresh();
                    cameraService.showMessage(Toast.LENGTH_LONG, cameraService, cameraService.getString(R.string.common_size_no_found));
                    return;
                } else {
                    if (cameraService.canUseSharedResolution()) {
                        // The last entry of frameBuffers supplies width, height and frame
                        // interval. A saved dual resolution then overrides width and height only,
                        // and the interval stays as it was.
                        final Size newSize = (Size) cameraService.frameBuffers.get(cameraService.frameBuffers.size() - 1);
                        USBCameraService.setPreviewWidth(cameraService, newSize.width);
                        USBCameraService.setPreviewHeight(cameraService, newSize.height);
                        cameraService.frameInterval = newSize.frameInterval;
                    }
                    final Size newSize = cameraService.getSavedDualResolution();
                    if (newSize != null) {
                        USBCameraService.setPreviewWidth(cameraService, newSize.width);
                        USBCameraService.setPreviewHeight(cameraService, newSize.height);
                    }
                    if (cameraService.hasAudioSource()) {
                        cameraService.loadResolutionSettings();
                        // Zero fields are filled from the first common audio format; an empty list
                        // leaves them at zero.
                        if (cameraService.audioSampleRate == 0 || cameraService.audioChannelCount == 0) {
                            final ArrayList<FrameSize> formats = cameraService.getCommonAudioFormats();
                            if (!formats.isEmpty()) {
                                cameraService.audioSampleRate = formats.get(0).sampleRate;
                                cameraService.audioChannelCount = formats.get(0).channels;
                            }
                        }
                        USBCameraService.updateRotation(cameraService);
                        if (cameraService.audioSampleRate != USBCameraService.getCameraRotation(cameraService) || cameraService.audioChannelCount != USBCameraService.getScreenRotation(cameraService))
                            forceMjpeg = true;
                    }
                }

                // When both cameras already run at the chosen size and forceMjpeg is false,
                // nothing is restarted. A failed checkMjpeg only sets the status text and shows
                // mjpeg_required, and the pairing continues.
                if (width1 == USBCameraService.getPreviewWidth(cameraService) && height1 == USBCameraService.getPreviewHeight(cameraService) && width2 == USBCameraService.getPreviewWidth(cameraService) && height2 == USBCameraService.getPreviewHeight(cameraService) && !forceMjpeg) {
                    if (!USBCameraService.checkMjpeg(newCamera, cameraService)) {
                        final String error = StringUtils.startBuilder(deviceName, ":").append(cameraService.getString(R.string.mjpeg_required)).toString();
                        USBCameraService.setStatusText(cameraService, error);
                        cameraService.showMessage(Toast.LENGTH_LONG, cameraService, error);
                    }
                } else {
                    // Otherwise the pipeline is restarted at the chosen size with cameraMode and
                    // the current interval. If a slot is empty afterwards, the pending state is
                    // reset and both cameras are released.
                    cameraService.startCameraPipeline(USBCameraService.getPreviewWidth(cameraService), USBCameraService.getPreviewHeight(cameraService), cameraService.cameraMode, USBCameraService.getCurrentInterval(cameraService), false);
                    if (USBCameraService.getPrimaryCamera(cameraService) == null || USBCameraService.getSecondaryCamera(cameraService) == null) {
                        cameraService.resetPendingState();
                        cameraService.releaseCameras();
                        return;
                    }
                }
                // The pair name joins the two slot names with " & ", primary first.
                cameraService.pairName = USBCameraService.getPrimaryName(cameraService) + " & " + USBCameraService.getSecondaryName(cameraService);
                // The secondary copies the primary's output rotation so both outputs share one
                // orientation.
                USBCameraService.getSecondaryCamera(cameraService).setOutputRotate(USBCameraService.getPrimaryCamera(cameraService).getOutputRotation());
                // Task code 4 and status 35 together end a completed pair; the single-camera
                // branch below posts the same pair.
                cameraService.postTask(new CameraServiceTask(cameraService, 4));
                cameraService.sendStatusUpdate(35, -1);
            } else {
                // With only one camera held, other attached video devices are looked for.
                boolean restartedAny = false;
                List<UsbDevice> devices = USBCameraService.getUsbMonitor(cameraService).getDeviceList();
                for (UsbDevice dev : devices) {
                    // Devices already in a slot, devices that are not video devices and super
                    // devices are all skipped.
                    if (((USBCameraService.getPrimaryCamera(cameraService) != null && dev.equals(USBCameraService.getPrimaryCamera(cameraService).getUsbDevice()))
                            || ((USBCameraService.getSecondaryCamera(cameraService) != null && dev.equals(USBCameraService.getSecondaryCamera(cameraService).getUsbDevice())))
                            || !USBCameraService.isVideoDevice(dev)) || USBCameraService.isSuperCamera(dev))
                        continue;
                    // A permission request is made only when skipUnknown is set, so restartedAny
                    // stays false without it.
                    if (skipUnknown) {
                        restartedAny = true;
                        USBCameraService.getUsbMonitor(cameraService).requestPermission(dev);
                    }
                }
                // The completion pair is posted only when no permission request was made above.
                if (!restartedAny) {
                    cameraService.postTask(new CameraServiceTask(cameraService, 4));
                    cameraService.sendStatusUpdate(35, -1);
                }
            }
        } else if (!cameraService.hasAnyCamera()) {
            // This branch runs only when no camera is held. The device is recorded as the primary
            // device before the open is tried.
            cameraService.primaryDeviceRef = new WeakReference<>(device);
            try {
                // The field is assigned before open so the catch block can release the same
                // instance through getSuperCamera before clearing it.
                cameraService.superCamera = new SuperCamera(cameraService);
                USBCameraService.getSuperCamera(cameraService).open(deviceInfo);
            } catch (Exception e) {
                try {
                    USBCameraService.getSuperCamera(cameraService).release();
                } catch (Exception ignored) {
                    // the original error is reported below
                } finally {
                    cameraService.superCamera = null;
                    final String error = e.getMessage() + "\n" + cameraService.getString(R.string.please_replug_the_device);
                    USBCameraService.reportError(cameraService, error, null);
                    if (!USBCameraService.isRunningFlag(cameraService))
                        cameraService.showMessage(Toast.LENGTH_LONG, cameraService, error);
                }
                // A failed open returns without posting the completion task.
                return;
            }

            // The SuperCamera's output size becomes the preview size, and cameraMode is always
            // MJPEG here.
            USBCameraService.setPreviewWidth(cameraService,USBCameraService.getSuperCamera(cameraService).getOutputWidth());
            USBCameraService.setPreviewHeight(cameraService,USBCameraService.getSuperCamera(cameraService).getOutputHeight());
            cameraService.cameraMode = UVCCamera.mjpegFourcc;
            USBCameraService.getSuperCamera(cameraService).setFrameCallback(cameraService.notifier);
            USBCameraService.getSuperCamera(cameraService).startPreview();
            cameraService.loadFrameSettings();

            final Locale locale = Locale.US;
            // The toast shows the name fourccToName gives for cameraMode, then the size, for
            // example that name followed by 1280x720 for a 1280x720 output.
            cameraService.showMessage(Toast.LENGTH_LONG, cameraService, UVCCamera.fourccToName(cameraService.cameraMode) + " " + USBCameraService.getPreviewWidth(cameraService) + "x" + USBCameraService.getPreviewHeight(cameraService));
            // Unlike the UVC path, the default device is opened only if permission is already
            // held, and there is no fallback to the camera's own device or to a second list walk.
            if (selectDefault) {
                final UsbDevice defDevice = (UsbDevice)AppUtils.getReferent(cameraService.usbDeviceRef);
                if (defDevice != null && USBCameraService.getUsbMonitor(cameraService).hasPermission(defDevice))
                    USBCameraService.openAudioInput(cameraService, USBCameraService.getUsbMonitor(cameraService).getDeviceState(defDevice), true);
                if (scanAll && USBCameraService.getAudioInput(cameraService) == null) {
                    List<UsbDevice> devices = USBCameraService.getAudioDevices(cameraService, device);
                    // At most one permission request is made; the walk stops at the first opened
                    // input or at the first device without permission.
                    for (UsbDevice dev : devices) {
                        if (USBCameraService.getUsbMonitor(cameraService).hasPermission(dev)) {
                            USBCameraService.openAudioInput(cameraService, USBCameraService.getUsbMonitor(cameraService).getDeviceState(dev), true);
                            if (USBCameraService.getAudioInput(cameraService) != null)
                                break;
                        } else {
                            USBCameraService.getUsbMonitor(cameraService).requestPermission(dev);
                            break;
                        }
                    }
                }

                if (USBCameraService.getAudioInput(cameraService) != null)
                    cameraService.showMessage(Toast.LENGTH_LONG, cameraService, cameraService.getString(R.string.external_usb_audio_input) + "\n" + cameraService.describeAudioInputs());
            }
            // This branch posts task code 4 every time it gets here, without status 35.
            cameraService.postTask(new CameraServiceTask(cameraService, 4));
        }
    }
}
