/*
 * An Android service that owns the USB cameras, USB or system audio, the HTTP streaming server and
 * the recorders, with its state kept in public fields that other code reads and writes. Camera,
 * audio and recording paths meet here: selectResolution picks and applies a preview mode per
 * camera, startRecording chooses a MediaStore or plain-file output before starting a recorder, and
 * startProjection sets up foreground service types and screen capture. Per-device settings such as
 * resolution, audio format and flips are stored as JSON objects in SharedPreferences, keyed by a
 * device-name string. sendAllStatus replays the full current state to a client as a fixed sequence
 * of status codes.
 */
package com.gallalio.android.usbdualcamera;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraDevice;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;
import unnamed.AudioEncoder;
import unnamed.CameraHttpServer;
import unnamed.CameraRecorder;
import unnamed.CameraServiceBase;
import unnamed.CaptureSession;
import unnamed.CompositeBridge;
import unnamed.DeviceState;
import unnamed.FrameCallback;
import unnamed.GpsLocationListener;
import unnamed.GrowableByteBuffer;
import unnamed.KeyStoreWriter;
import unnamed.LevelMeter;
import unnamed.ListUtils;
import unnamed.MediaStoreFile;
import unnamed.OsVersion;
import unnamed.ProjectionCallback;
import unnamed.ServiceBroadcastReceiver;
import unnamed.SortComparator;
import unnamed.StatusListener2;
import unnamed.StringUtils;
import unnamed.AppUtils;
import unnamed.FileOutput;

public final class USBCameraService extends Service implements CameraServiceBase, IStatusCallback, StatusListener2 {
	/**
	 * One static comparator shared by every instance, used to order Size lists in
	 * selectResolution.
	 */
	public static final SortComparator sizeComparator = new SortComparator(8);
	public ServiceBroadcastReceiver broadcastReceiver;
	public ArrayList savedClientList;
	public SharedPreferences prefs;
	public USBAudio usbAudio;
	public AudioDeviceInfo audioDevice;
	public CameraDevice cameraDevice;
	public Handler handler;
	public USBAudio secondAudio;
	public AudioDeviceInfo audioDeviceSecondary;
	public CaptureSession deviceManager;
	public UVCCamera primaryCamera;
	public UVCCamera secondaryCamera;
	public CameraHttpServer httpServer;
	public SuperCamera superCamera;
	public CameraRecorder recorder;
	public CameraRecorder encoder;
	public AudioRecord audioRecord;
	public AudioRecord audioRecordSecondary;
	public MediaProjection mediaProjection;
	public Future pendingTask;
	public Future secondaryTask;
	public WeakReference contextRef3;
	/**
	 * Math.max keeps the id at 1359 or above, so it is never zero; startForeground rejects an id
	 * of 0.
	 */
	public final int notificationId = Math.max(hashCode(), 1359);
	public boolean audioEnabled4 = false;
	/**
	 * Start at 640x480 and are overwritten with whatever mode selectResolution finally applies.
	 */
	public int previewWidth = 640;
	public int previewHeight = 480;
	public int cameraMode = UVCCamera.mjpegFourcc;
	public long frameInterval = 0L;
	public boolean retryFinished = false;
	public int frameRateMain = 10;
	public int frameRateSecondary = 10;
	public boolean loopRecordingMotion = false;
	public final TextPaint textPaint = new TextPaint();
	public boolean audioEnabled3 = false;
	public String statusText = "";
	public final GpsLocationListener locationListener = new GpsLocationListener(this);
	public float micVolume = 1.0F;
	public final FrameCallback frameCallback;
	public int cameraIndex;
	public int frameIndex;
	public int bitResolution;
	public int sampleRate;
	public int channelCount;
	public volatile float zoomLevel;
	public int statusClientId;
	public volatile boolean statusRequested;
	public final MotionDetection motionDetector;
	public boolean motionPaused;
	public final CompositeBridge compositeBridge;
	public boolean serverStateSaved;
	public boolean savedServerRunning;
	public boolean savedServerOption;
	public volatile boolean audioPlaybackEnabled;
	public int dropCount;
	public int retryCount;
	public int lastFrameHeight;
	public int camera2Height;
	public final LevelMeter audioLevelMeter;
	public final LevelMeter audioLevelMeterSecondary;
	public final ArrayList clientList;
	public final GrowableByteBuffer eventBus;
	/**
	 * Indexed by camera slot, 0 for primary or super camera and 1 for secondary, and read by
	 * saveFrameSettings.
	 */
	public final boolean[] flipHorizontal;
	public final boolean[] flipVertical;
	public final ProjectionCallback projectionCallback;

	public final void startRecording(final CameraRecorder recorder, final String frameTimestamp, final boolean isMotionDetection, final int videoWidth, final int videoHeight, final int frameRate, final int videoBitrate, final EGLContext sharedContext) {
		// The last fix from the GPS listener is handed to the recorder before it starts.
		recorder.audioDevice = locationListener.lastLocation;

		final String outFilename = StringUtils.buildFileName("IPS_", frameTimestamp, ".mp4");
		// On Android 10+ targets the video goes through a pending MediaStore row; otherwise it
		// goes to a file in the save directory.
		if (AppUtils.targetsAndroid10OrLater(this)) {
			Uri outputUri = null;
			// Motion-detection clips go into a subfolder, e.g. "DCIM/USBDualCamera/MD" instead of
			// "DCIM/USBDualCamera".
			final String outRelativePath = "DCIM/USBDualCamera".concat(isMotionDetection ? "/MD" : "");
			try {
				final ContentResolver resolver = getApplicationContext().getContentResolver();
				final Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				final ContentValues newMediaData = new ContentValues();
				newMediaData.put(MediaStore.Video.Media.RELATIVE_PATH, outRelativePath);
				newMediaData.put(MediaStore.Video.Media.DISPLAY_NAME, outFilename);
				newMediaData.put(MediaStore.Video.Media.IS_PENDING, 1);

				// IS_PENDING=1 hides the row from other apps while it is still being written; a
				// failed insert leaves outputUri null, and nothing is recorded.
				outputUri = resolver.insert(collection, newMediaData);
			} catch (final Exception ignored) {
			}

			if (outputUri != null) {
				final MediaStoreFile mediaStoreFile = new MediaStoreFile(null);
				mediaStoreFile.context = this;
				mediaStoreFile.uri = outputUri;
				// The recorder is started only while its context reference is still alive;
				// otherwise recording stays false and the row is removed below.
				if (recorder.contextRef.get() != null) {
					recorder.outputPath = StringUtils.startPathBuilder("", "/").append(mediaStoreFile.getDisplayPath()).toString();
					recorder.source = mediaStoreFile;
					recorder.start(videoWidth, videoHeight, frameRate, videoBitrate, sharedContext);
				}

				// After start, outputPath is reset to the relative form, e.g.
				// "DCIM/USBDualCamera/MD/" plus the file name.
				recorder.outputPath = ListUtils.join(outRelativePath, "/", outFilename);
				// If the recorder did not reach the recording state, the empty pending row is
				// deleted so no blank video entry is left behind.
				if (!recorder.recording)
					getApplicationContext().getContentResolver().delete(outputUri, null, null);
			}
		} else {
			String dirStr = SettingsActivity.ensureSaveDir();
			// Same "/MD" subfolder rule as the MediaStore branch, appended to the configured save
			// directory.
			if (isMotionDetection)
				dirStr = ListUtils.appendPath(dirStr, "/MD");

			final File dir = new File(dirStr);
			// The result of mkdirs is ignored; if creation fails, the recorder's own start will
			// meet the missing folder.
			if (!dir.exists()) {
				//noinspection ResultOfMethodCallIgnored
				dir.mkdirs();
			}
			recorder.outputPath = dirStr + "/" + outFilename;
			final File outFile = new File(recorder.outputPath);
			recorder.source = new FileOutput(null, outFile);
			recorder.start(videoWidth, videoHeight, frameRate, videoBitrate, sharedContext);
		}
	}

	/**
	 * Returns a new array each call; either slot may be null when that camera is not open.
	 */
	public final UVCCamera[] getCameras() {
		return new UVCCamera[]{primaryCamera, secondaryCamera};
	}

	/**
	 * Runs at once when already on the main looper; otherwise it is posted, and it is silently
	 * dropped if handler is still null.
	 */
	public final void runOnMainThread(final Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			if (handler == null)
				return;
			handler.post(runnable);
		}
	}

	/**
	 * Merges this device pair's sample rate, channel count and bit depth into one JSON map held in
	 * a single preference, keyed by getDevicePairKey; nothing is stored when that key is null.
	 */
	public final void saveAudioSettings(final int bit, final int rate, final int channels) {
		final String name = getDevicePairKey();
		if (name != null) {
			try {
				final JSONObject audioSettings = new JSONObject();
				audioSettings.put("sampleRate", rate);
				audioSettings.put("channelCount", channels);
				audioSettings.put("bitResolution", bit);

				final String audioSettingsName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", "");
				JSONObject audioSettingsJSON;
				try {
					// An empty or unreadable stored string throws here, so the map is rebuilt from
					// an empty object and older entries are lost.
					audioSettingsJSON = new JSONObject(audioSettingsName);
				} catch (final Exception e) {
					audioSettingsJSON = new JSONObject();
				}

				audioSettingsJSON.put(name, audioSettings);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_audio_settings", audioSettingsJSON.toString());
				// commit writes synchronously; any JSON or preference failure above is swallowed
				// and the save is skipped.
				editor.commit();
			} catch (final Exception ignored) {
			}
		}
	}

	public final String getDeviceDescription(final UsbDevice dev) {
		// A null device yields an empty string; the device state is looked up only when
		// deviceManager exists, otherwise null is passed on.
		return dev == null ? "" : getDeviceDisplayName(dev, deviceManager == null ? null : (DeviceState) deviceManager.deviceStates.get(dev));
	}

	/**
	 * Stores width, height and interval under the camera-pair key, only while
	 * "save_latest_resolution" is on (default true).
	 */
	public final void saveResolution(final long frameInterval, final int resultWidth, final int resultHeight) {
		String name = getCameraPairKey();
		if (name != null) {
			try {
				if (prefs.getBoolean("save_latest_resolution", true)) {
					// Shares this preference with saveCameraResolution, so pair entries and
					// single-device entries sit side by side in one JSON object.
					final String resolutionName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
					JSONObject resolutionJSON;
					try {
						resolutionJSON = new JSONObject(resolutionName);
					} catch (final Exception e) {
						resolutionJSON = new JSONObject();
					}

					final JSONObject frameSettings = new JSONObject();

					frameSettings.put("width", resultWidth);
					frameSettings.put("height", resultHeight);
					frameSettings.put("interval", frameInterval);

					final SharedPreferences.Editor editor = prefs.edit();
					resolutionJSON.put(name, frameSettings);
					editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", resolutionJSON.toString());
					editor.commit();
				}
			} catch (final Exception ignored) {
			}
		}
	}

	/**
	 * Per single device, unlike saveResolution, and it also records the format type, read from the
	 * preview size the camera currently reports.
	 */
	public final void saveCameraResolution(final UVCCamera camera) {
		final String name = describeDevice(camera.getDevice());
		if (name != null) {
			final Size size = camera.getPreviewSize();
			if (size != null) {
				try {
					if (prefs.getBoolean("save_latest_resolution", true)) {
						final JSONObject frameSettings = new JSONObject();

						frameSettings.put("width", size.width);
						frameSettings.put("height", size.height);
						frameSettings.put("type", size.type);
						frameSettings.put("interval", size.interval);

						final String resolutionName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", "");
						JSONObject resolutionJSON;
						try {
							resolutionJSON = new JSONObject(resolutionName);
						} catch (final Exception e) {
							resolutionJSON = new JSONObject();
						}

						resolutionJSON.put(name, frameSettings);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_resolution_v1", resolutionJSON.toString());
						editor.commit();
					}
				} catch (final Exception ignored) {
				}
			}
		}
	}

	public final boolean hasBothCameras() {
		return primaryCamera != null && secondaryCamera != null;
	}

	public final void saveFrameSettings() {
		// The value from getCameraFormat is stored below as "view_rotate_type" for every device.
		final int nRotate = getCameraFormat();

		// With a super camera only slot 0's flips apply; otherwise each of the two UVC slots is
		// handled on its own.
		if (superCamera != null) {
			this.flipHorizontal[0] = this.flipHorizontal[0];
			this.flipVertical[0] = this.flipVertical[0];
			superCamera.setFlip(this.flipHorizontal[0], this.flipVertical[0]);
			final String name = describeDevice(superCamera.getDevice());
			if (name != null) {
				final String frameName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", "");
				JSONObject frameSettings;
				try {
					final JSONObject frameSettingsJSON = new JSONObject(frameName);
					if (frameSettingsJSON.has(name)) {
						frameSettings = frameSettingsJSON.getJSONObject(name);
					} else {
						frameSettings = null;
					}
				} catch (final Exception ignored) {
					frameSettings = null;
				}

				// The stored map is parsed twice: once to fetch this device's existing entry so
				// other keys in it survive, then again as the outer map to write back.
				try {
					if (frameSettings == null) {
						frameSettings = new JSONObject();
					}

					frameSettings.put("view_flip_horizontal_0", this.flipHorizontal[0]);
					frameSettings.put("view_flip_vertical_0", this.flipVertical[0]);
					frameSettings.put("view_rotate_type", nRotate);

					JSONObject frameSettingsJSON;
					try {
						frameSettingsJSON = new JSONObject(frameName);
					} catch (final Exception e) {
						frameSettingsJSON = new JSONObject();
					}

					frameSettingsJSON.put(name, frameSettings);
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", frameSettingsJSON.toString());
					editor.commit();
				} catch (final Exception ignored) {
				}
			}
		} else {
			final UVCCamera[] cameras = {primaryCamera, secondaryCamera};
			for (int nCam = 0; nCam < 2; nCam++) {
				this.flipHorizontal[nCam] = this.flipHorizontal[nCam];
				this.flipVertical[nCam] = this.flipVertical[nCam];
				final UVCCamera camera = cameras[nCam];
				if (camera != null) {
					camera.setFlip(this.flipHorizontal[nCam], this.flipVertical[nCam]);
					// Called with true when there is any rotation or flip on this camera, false
					// only when the frame is untouched.
					loadBypassSettings(nRotate != 0 || this.flipHorizontal[nCam] || this.flipVertical[nCam]);
					final String name = describeDevice(camera.getDevice());
					if (name != null) {
						// Re-read inside the loop, so the second camera's save sees what the first
						// camera just committed.
						final String frameName = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", "");
						JSONObject frameSettings;
						try {
							final JSONObject frameSettingsJSON = new JSONObject(frameName);
							if (frameSettingsJSON.has(name)) {
								frameSettings = frameSettingsJSON.getJSONObject(name);
							} else {
								frameSettings = null;
							}
						} catch (final Exception ignored) {
							frameSettings = null;
						}

						try {
							if (frameSettings == null) {
								frameSettings = new JSONObject();
							}

							// Keys carry the slot index, e.g. "view_flip_horizontal_1", so two
							// cameras with the same name fill one entry without overwriting each
							// other.
							frameSettings.put("view_flip_horizontal_" + nCam, this.flipHorizontal[nCam]);
							frameSettings.put("view_flip_vertical_" + nCam, this.flipVertical[nCam]);
							frameSettings.put("view_rotate_type", nRotate);

							JSONObject frameSettingsJSON;
							try {
								frameSettingsJSON = new JSONObject(frameName);
							} catch (final Exception e) {
								frameSettingsJSON = new JSONObject();
							}

							frameSettingsJSON.put(name, frameSettings);
							final SharedPreferences.Editor editor = prefs.edit();
							editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_frame_settings", frameSettingsJSON.toString());
							editor.commit();
						} catch (final Exception ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Tries candidates in order until setPreviewSize accepts one: the current fields, a fallback
	 * chosen by size, then every supported mode in sorted order; returns false only if all fail.
	 */
	public final boolean selectResolution(final UVCCamera cameraDevice) {
		// -1 requests the sizes of every format; this sorted list serves the single-mode case and
		// the final pass.
		final List<Size> results = cameraDevice.getSupportedSizeList(-1);
		Collections.sort(results, sizeComparator);

		final ArrayList devices = deviceManager.getConnectedDevices();
		int cameraCount = 0;
		for (int n = 0; n < devices.size(); n++) {
			if (CaptureSession.isCameraDevice((UsbDevice) devices.get(n))) {
				cameraCount++;
			}
		}
		// The preferred format from settings is applied only when more than one camera is
		// connected; with one camera cameraMode keeps its value.
		if (cameraCount > 1) {
			final int fmtIdx = AppUtils.parseIntOrDefault(0, prefs.getString("preferred_uvc_format", "0"));
			switch (fmtIdx) {
			case 0:
				cameraMode = UVCCamera.mjpegFourcc;
				break;
			case 1:
				cameraMode = UVCCamera.h264Fourcc;
				break;
			case 2:
				// On older systems the H.265 choice falls back to MJPEG; on newer ones an empty
				// H.265 list switches to the HEVC code.
				if (OsVersion.isModern()) {
					cameraMode = UVCCamera.h265Fourcc;
					if (cameraDevice.getSupportedSizeList(cameraMode).isEmpty())
						cameraMode = UVCCamera.hevcFourcc;
				} else {
					cameraMode = UVCCamera.mjpegFourcc;
				}
				break;
			}
		}

		final int deinterlace = AppUtils.parseIntOrDefault(1, prefs.getString("uvc_deinterlace", "0"));
		cameraDevice.setDeinterlace(deinterlace);
		// A camera with exactly one mode gets that mode unconditionally, and true is returned
		// without testing the result of setPreviewSize.
		if (results.size() == 1) {
			final Size data = results.get(0);
			previewWidth = data.width;
			previewHeight = data.height;
			cameraMode = data.type;
			frameInterval = data.interval;

			cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode);
			return true;
		}

		if (cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
			return true;
		}

		// Width x Height x format supported?
		boolean isExist = false;
		for (final Size data : results) {
			if (data.width == previewWidth && data.height == previewHeight && data.type == cameraMode) {
				isExist = true;
				break;
			}
		}

		// Fallback only when the current width, height and format are not listed; the format list
		// is tried as MJPEG, H.264, H.265/HEVC on newer systems, YUYV, then all.
		if (!isExist) {
			// Current > VGA > 720p > Largest
			List<Size> list = cameraDevice.getSupportedSizeList(UVCCamera.mjpegFourcc);
			if (list.isEmpty()) {
				list = cameraDevice.getSupportedSizeList(UVCCamera.h264Fourcc);
			}
			if (list.isEmpty() && OsVersion.isModern()) {
				list = cameraDevice.getSupportedSizeList(UVCCamera.h265Fourcc);
				if (list.isEmpty()) {
					list = cameraDevice.getSupportedSizeList(UVCCamera.hevcFourcc);
				}
			}
			if (list.isEmpty()) {
				list = cameraDevice.getSupportedSizeList(UVCCamera.yuyvFourcc);
			}
			if (list.isEmpty()) {
				list = cameraDevice.getSupportedSizeList(-1);
			}

			if (list.isEmpty()) {
				return false;
			}

			// Size priority: current size in any format of the chosen list, then 640x480, then
			// 1280x720, then the last element after sorting. E.g. with current 800x600 absent and
			// 1280x720 present, 1280x720 wins.
			Size size = null;
			for (final Size result : list) {
				if (result.width == previewWidth && result.height == previewHeight) {
					size = result;
					break;
				}
			}

			// The extra size condition skips a second search that would repeat the first one.
			if (size == null && (previewWidth != 640 || previewHeight != 480)) {
				for (final Size result : list) {
					if (result.width == 640 && result.height == 480) {
						size = result;
						break;
					}
				}
			}

			if (size == null && (previewWidth != 1280 || previewHeight != 720)) {
				for (final Size result : list) {
					if (result.width == 1280 && result.height == 720) {
						size = result;
						break;
					}
				}
			}

			if (size == null) {
				Collections.sort(list, sizeComparator);
				size = list.get(list.size() - 1);
			}

			previewWidth = size.width;
			previewHeight = size.height;
			cameraMode = size.type;
			frameInterval = size.interval;
		}

		if (cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
			return true;
		}

		// Last resort walks every supported mode; the fields keep the last tried mode even when
		// all fail.
		for (final Size data : results) {
			previewWidth = data.width;
			previewHeight = data.height;
			cameraMode = data.type;
			frameInterval = data.interval;

			if (cameraDevice.setPreviewSize(frameInterval, previewWidth, previewHeight, cameraMode)) {
				return true;
			}
		}

		return false;
	}

	public final boolean hasUsbAudio() {
		return usbAudio != null || secondAudio != null;
	}

	/**
	 * Snapshots whether the server runs and its option flag, keeping the client list only while
	 * streaming; with no server the pending state is reset instead.
	 */
	public final void saveServerState() {
		final CameraHttpServer server = httpServer;
		if (server != null) {
			serverStateSaved = true;
			savedServerRunning = server.started;
			savedServerOption = server.options.isEnabled();
			if (isStreaming()) {
				savedClientList = httpServer.getClientList();
				return;
			}
			savedClientList = null;
			return;
		}
		resetPendingState();
	}

	/**
	 * Records the requesting client, then replays the whole state as a fixed order of status
	 * codes; httpServer must be non-null, since it is dereferenced without a check.
	 */
	public final void sendAllStatus(final int statusClientId) {
		this.statusClientId = statusClientId;
		statusRequested = true;
		audioPlaybackEnabled = prefs.getBoolean("uvc_audio_playback", true);
		applyVolumeLimit();
		// The second argument is -1 for service-wide codes; the last two calls pass 0 or 1 to
		// report per camera slot.
		sendStatusUpdate(!isRecording() ? 1 : 0, -1);
		if (httpServer.started) {
			sendStatusUpdate(3, -1);
			// Picks between two codes by whether the server's port mapper holds any mapping.
			sendStatusUpdate(((SparseIntArray) httpServer.portMapper.mappings).size() > 0 ? 5 : 6, -1);
			sendStatusUpdate(4, -1);
			sendStatusUpdate(13, -1);
		} else {
			sendStatusUpdate(11, -1);
		}

		// When motion detection is paused that code is sent alone, without asking the detector
		// whether it is running.
		if (motionPaused) {
			sendStatusUpdate(17, -1);
		} else {
			sendStatusUpdate(motionDetector.isDetecting() ? 15 : 16, -1);
		}

		final boolean publishing = httpServer.isPublishing();
		final CameraHttpServer server = httpServer;
		if (publishing) {
			if (server.isRelaying()) {
				sendStatusUpdate(10, -1);
			}
			sendStatusUpdate(8, -1);
		} else {
			// Reports one code when idle and the other when a publish is pending or a relay is
			// active; the relay code follows when relaying.
			sendStatusUpdate(!server.isPublishPending() && !httpServer.isRelaying() ? 9 : 7, -1);
			if (httpServer.isRelaying()) {
				sendStatusUpdate(10, -1);
			}
		}

		// Preview surfaces of all cameras are detached here, before the final state codes are
		// sent.
		final UVCCamera camera0 = primaryCamera;
		final UVCCamera camera1 = secondaryCamera;
		final SuperCamera camera2 = superCamera;
		if (camera0 != null) {
			camera0.setPreviewSurface(null);
		}
		if (camera1 != null) {
			camera1.setPreviewSurface(null);
		}
		if (camera2 != null) {
			camera2.setPreviewSurface(null);
		}

		sendStatusUpdate(12, -1);
		sendStatusUpdate(34, -1);
		// Slot 0 counts as present if either the primary or the super camera is open.
		sendStatusUpdate(primaryCamera == null && superCamera == null ? 19 : 18, 0);
		sendStatusUpdate(secondaryCamera == null ? 19 : 18, 1);
	}

	public final boolean hasAnyCamera() {
		return primaryCamera != null || secondaryCamera != null || superCamera != null;
	}

	/**
	 * Slot 0 also feeds the super camera, so one surface can serve both when present.
	 */
	public final void setPreviewSurface(final int nCam, final Surface surface) {
		final UVCCamera camera = getCamera(nCam);
		if (camera != null) {
			camera.setPreviewSurface(surface);
		}

		if (nCam == 0 && superCamera != null) {
			superCamera.setPreviewSurface(surface);
		}
	}

	/**
	 * True when any video or audio encoder of either recorder reports paused; a null recorder or
	 * encoder counts as not paused.
	 */
	public final boolean isRecordingActive() {
		if (recorder != null && (recorder.videoEncoder != null && recorder.videoEncoder.paused
				|| recorder.audioEncoder != null && recorder.audioEncoder.paused)) {
			return true;
		}

		return encoder != null && (encoder.videoEncoder != null && encoder.videoEncoder.paused
				|| encoder.audioEncoder != null && encoder.audioEncoder.paused);
	}

	/**
	 * Source priority: AudioRecord, then the primary USB audio if running, then the secondary;
	 * both values stay 0 when none is available.
	 */
	public final void updateAudioFormat() {
		final USBAudio audio = usbAudio;
		final USBAudio audio2 = secondAudio;
		sampleRate = channelCount = 0;
		if (audioRecord != null) {
			sampleRate = audioRecord.getSampleRate();
			channelCount = audioRecord.getChannelCount();
			Log.d("Audio", "start AudioRecord !");
		} else if (audio != null && audio.isRunning()) {
			sampleRate = audio.getSampleRate();
			channelCount = audio.getChannelCount();
			Log.d("Audio", "start USBAudio !");
		} else if (audio2 != null && audio2.isRunning()) {
			sampleRate = audio2.getSampleRate();
			channelCount = audio2.getChannelCount();
			Log.d("Audio", "start USBAudioSecondary !");
		} else {
			Log.d("Audio", "No Audio !");
		}
	}

	public final void startProjection(final Intent projectionData, final int resultCode) {
		// On Android 11+ the foreground service types are built as a bitmask: media playback
		// always, microphone and camera each when the permission check for it returns
		// PERMISSION_GRANTED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
			if (KeyStoreWriter.c(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
			}

			if (KeyStoreWriter.c(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
			}

			try {
				final Notification notification = buildNotification(getString(R.string.app_name), getString(R.string.running));
				// The media projection type is added only when projection data came in;
				// startForeground failures are swallowed so the method carries on.
				if (projectionData != null) {
					serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
				}
				startForeground(notificationId, notification, serviceType);
			} catch (final Exception ignored) {
			}
		}

		// An existing projection is replaced only when new data arrives and audioEnabled4 is set;
		// the old one is stopped and output recording ends first.
		if (mediaProjection != null && projectionData != null && audioEnabled4) {
			mediaProjection.unregisterCallback(projectionCallback);
			mediaProjection.stop();
			mediaProjection = null;

			stopOutputRecord();
		}

		// If a projection is still held here, the new data is ignored; a fresh projection reports
		// through projectionCallback on handler, and audioEnabled4 is cleared.
		if (mediaProjection == null && projectionData != null) {
			try {
				final MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				mediaProjection = projectionManager.getMediaProjection(resultCode, projectionData);
				if (mediaProjection != null) {
					mediaProjection.registerCallback(projectionCallback, handler);
					audioEnabled4 = false;
				}
			} catch (final Exception ignored) {
			}
		}
	}
}
