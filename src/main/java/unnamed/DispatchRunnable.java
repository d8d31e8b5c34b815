/*
 * One Runnable class that performs a different action depending on kind, with target cast to the
 * type that action needs. Kind 0 releases the cameras and detaches a device, 1 stops motion
 * detection and recording, 2 runs the camera service's post-connection setup, 3 polls for newly
 * attached USB devices and reschedules itself, 4 redraws a meter view, and 7 draws a watermark
 * overlay. Other kind values do nothing. Each kind must be paired with a target of the matching
 * type, or the cast throws ClassCastException.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseIntArray;

import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.usbdualcamera.SettingsActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.ArrayList;

public final class DispatchRunnable implements Runnable {

	/**
	 * Its runtime type depends on kind; see run for which type each kind expects.
	 */
	public final Object target;
	public final int kind;

	/**
	 * Returns before the try block when the session is released, so a released session is neither
	 * polled nor rescheduled.
	 */
	private final void pollNewUsbDevices() {
		if (((CaptureSession) this.target).released) {
			return;
		}
		try {
			ArrayList list = ((CaptureSession) this.target).getDeviceList();
			// Returning here still runs the finally block, so an empty list just waits 2700 ms for
			// the next poll.
			if (list.isEmpty()) {
				return;
			}
			ArrayList arrayList = new ArrayList();
			synchronized (((CaptureSession) this.target).attachedDevices) {
				int size = list.size();
				int i = 0;
				while (i < size) {
					Object obj = list.get(i);
					i++;
					UsbDevice usbDevice = (UsbDevice) obj;
					// A device already in attachedDevices is not handed on again.
					if (((CaptureSession) this.target).attachedDevices.contains(usbDevice)) {
						continue;
					}
					// Acceptance rule: with no filters, every new device is accepted. Otherwise
					// isSupported accepts a device, and failing that the first non-null filter
					// that matches decides, accepting the device unless that filter excludes it. A
					// device that no filter matches is dropped.
					if (((CaptureSession) this.target).deviceFilters.isEmpty()) {
						arrayList.add(usbDevice);
					} else {
						if (CaptureSession.isSupported(usbDevice)) {
							arrayList.add(usbDevice);
						} else {
							ArrayList arrayList2 = ((CaptureSession) this.target).deviceFilters;
							int size2 = arrayList2.size();
							int i2 = 0;
							while (i2 < size2) {
								Object obj2 = arrayList2.get(i2);
								i2++;
								DeviceFilter deviceFilter = (DeviceFilter) obj2;
								if (deviceFilter != null && deviceFilter.matches(usbDevice)) {
									if (!deviceFilter.exclude) {
										arrayList.add(usbDevice);
									}
									break;
								}
							}
						}
					}
				}
			}
			if (arrayList.isEmpty()) {
				return;
			}
			synchronized (((CaptureSession) this.target).attachedDevices) {
				((CaptureSession) this.target).attachedDevices.addAll(arrayList);
			}
			// handleAttach runs under the session lock. An IllegalStateException ends this loop,
			// so later devices in the batch skip handleAttach but still get the task posted below.
			synchronized (((CaptureSession) this.target).lock) {
				try {
					int size3 = arrayList.size();
					int i3 = 0;
					while (i3 < size3) {
						Object obj3 = arrayList.get(i3);
						i3++;
						UsbDevice usbDevice2 = (UsbDevice) obj3;
						CaptureSession captureSession = (CaptureSession) this.target;
						captureSession.handleAttach(usbDevice2, captureSession.getDeviceInfo(usbDevice2));
					}
				} catch (IllegalStateException ignored) {

				}
			}
			int size4 = arrayList.size();
			int i4 = 0;
			while (i4 < size4) {
				Object obj4 = arrayList.get(i4);
				i4++;
				UsbDevice usbDevice3 = (UsbDevice) obj4;
				CaptureSession captureSession2 = (CaptureSession) this.target;
				if (captureSession2.released) {
					continue;
				}
				// One DeviceAttachTask of kind 2 is posted per device, and none once the session
				// is released.
				captureSession2.handler.post(new DeviceAttachTask(captureSession2, usbDevice3, 2));
			}
			return;
		} finally {
			// poll again as long as the session is alive
			if (!((CaptureSession) this.target).released) {
				((CaptureSession) this.target).retryHandler.postDelayed(this, 2700L);
			}
		}
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				USBCameraService usbCameraService = ((ServiceObserver) this.target).service;
				// Picks the first device among the primary, secondary and super cameras, read
				// before releaseCameras runs.
				UsbDevice usbDevice4 = usbCameraService.primaryCamera != null ? usbCameraService.primaryCamera.getUsbDevice() : usbCameraService.secondaryCamera != null ? usbCameraService.secondaryCamera.getUsbDevice() : usbCameraService.superCamera != null ? usbCameraService.superCamera.getUsbDevice() : null;
				usbCameraService.releaseCameras();
				ArrayList connectedDevices = usbCameraService.deviceManager.getConnectedDevices();
				// The device is detached only if it still appears in the connected list.
				if (usbDevice4 != null && connectedDevices.contains(usbDevice4)) {
					usbCameraService.deviceManager.detach(usbDevice4);
					return;
				}
				return;
			case 1:
				ServiceObserver serviceHolder2 = ((CameraOpenTask) this.target).serviceHolder;
				serviceHolder2.service.stopMotionDetection();
				serviceHolder2.service.stopRecording(false);
				return;
			case 2:
				USBCameraService usbCameraService2 = ((CameraServiceTask) this.target).service;
				SparseIntArray sparseIntArray = USBCameraService.deviceIdCounts;
				// Nothing is set up when no camera is present.
				if (usbCameraService2.hasAnyCamera()) {
					usbCameraService2.fileSaver.updateWatermark(usbCameraService2.getOutputWidth(), usbCameraService2.getOutputHeight());
					usbCameraService2.openOverlayCamera();
					PowerManager.WakeLock wakeLock = usbCameraService2.wakeLock;
					// The wake lock is acquired only when it exists and is not already held, so
					// repeated runs do not acquire it twice.
					if (wakeLock != null && !wakeLock.isHeld()) {
						usbCameraService2.wakeLock.acquire();
					}
					if (usbCameraService2.primaryCamera != null || usbCameraService2.superCamera != null) {
						usbCameraService2.sendStatusUpdate(18, 0);
					}
					if (usbCameraService2.secondaryCamera != null) {
						usbCameraService2.sendStatusUpdate(18, 1);
					}
					if (usbCameraService2.displayGps || usbCameraService2.mShowSpeed || usbCameraService2.exifLocation) {
						usbCameraService2.startLocationUpdates();
					}
					// Automatic motion detection takes precedence; auto record is considered only
					// when it is off.
					if (usbCameraService2.prefs.getBoolean("auto_motion_detect_after_connected", false)) {
						usbCameraService2.startMotionDetection();
					} else {
						if (usbCameraService2.prefs.getBoolean("auto_record_after_connected", false)) {
							int parseIntOrDefault = AppUtils.parseIntOrDefault(0, usbCameraService2.prefs.getString("record_delay", "0"));
							// A record_delay of 0 or less starts recording at once. Otherwise, for
							// "5", a CameraServiceTask of kind 5 is posted after 5 * 1000 = 5000
							// ms, and nothing is posted if handler is null.
							if (parseIntOrDefault <= 0) {
								usbCameraService2.startRecording(false);
							} else {
								Handler handler = usbCameraService2.handler;
								if (handler != null) {
									handler.postDelayed(new CameraServiceTask(usbCameraService2, 5), parseIntOrDefault * 1000L);
								}
							}
						}
					}
					// A saved server state takes precedence over the auto_* preferences: the
					// server is started if it had been running, and every saved publisher URL is
					// added again.
					if (usbCameraService2.serverStateSaved) {
						if (usbCameraService2.savedServerRunning) {
							CameraHttpServer cameraHttpServer = usbCameraService2.httpServer;
							if (!cameraHttpServer.serverStarted) {
								cameraHttpServer.startServer();
							}
							if (usbCameraService2.savedServerOption && !usbCameraService2.httpServer.isRtspActive()) {
								usbCameraService2.resetClientStatus();
							}
						}
						ArrayList arrayList = usbCameraService2.savedClientList;
						if (arrayList != null) {
							int size = arrayList.size();
							int i = 0;
							while (i < size) {
								Object obj = arrayList.get(i);
								i++;
								usbCameraService2.addLivePublisher((String) obj);
							}
						}
					} else {
						// Without a saved state, preferences decide whether to start the server
						// and RTSP, and whether to add every URL from loadLivePushUrls.
						if (usbCameraService2.prefs.getBoolean("auto_server_after_connected", false)) {
							usbCameraService2.httpServer.startServer();
							if (usbCameraService2.prefs.getBoolean("auto_rtsp_after_connected", false) && !usbCameraService2.httpServer.isRtspActive()) {
								usbCameraService2.resetClientStatus();
							}
						}
						if (usbCameraService2.prefs.getBoolean("auto_rtmp_after_connected", false)) {
							ArrayList loadLivePushUrls = SettingsActivity.loadLivePushUrls(usbCameraService2);
							int size2 = loadLivePushUrls.size();
							int i2 = 0;
							while (i2 < size2) {
								Object obj2 = loadLivePushUrls.get(i2);
								i2++;
								usbCameraService2.addLivePublisher((String) obj2);
							}
						}
					}
					// Runs after either branch, once the camera setup above is done.
					usbCameraService2.resetPendingState();
				}
				return;
			case 3:
				pollNewUsbDevices();
				return;
			case 4:
				((VUMeterView) this.target).invalidate();
				return;
			case 7:
				// released stays true during drawOverlay and is reset to false in the finally
				// block, even if drawing throws.
				try {
					((WatermarkOverlay) this.target).released = true;
					WatermarkOverlay watermarkOverlay = (WatermarkOverlay) this.target;
					WatermarkOverlay.drawOverlay(watermarkOverlay, watermarkOverlay.animatedOverlay);
					return;
				} finally {
					((WatermarkOverlay) this.target).released = false;
				}
		}
	}

	public DispatchRunnable(int i, Object obj) {
		this.kind = i;
		this.target = obj;
	}
}
