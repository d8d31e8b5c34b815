package unnamed;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.viewpager.widget.ViewPager;
import androidx.work.Worker;

import com.google.android.gms.ads.internal.overlay.zzac;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.zzb;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.common.ConnectionResult;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.usbdualcamera.SettingsActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;

public final class DispatchRunnable implements Runnable {

	public final Object target;
	public final int kind;

	public DispatchRunnable(Owner owner, SizeOptions sizeOptions) {
		this.kind = 12;
		this.target = sizeOptions;
	}

	private final void pollNewUsbDevices() {
		if (((CaptureSession) this.target).released) {
			return;
		}
		try {
			ArrayList list = CaptureSession.getAttachedDevices((CaptureSession) this.target);
			if (list.isEmpty()) {
				return;
			}
			ArrayList arrayList = new ArrayList();
			synchronized (((CaptureSession) this.target).connectedDevices) {
				int size = list.size();
				int i = 0;
				while (i < size) {
					Object obj = list.get(i);
					i++;
					UsbDevice usbDevice = (UsbDevice) obj;
					if (((CaptureSession) this.target).connectedDevices.contains(usbDevice)) {
						continue;
					}
					if (((CaptureSession) this.target).filters.isEmpty()) {
						arrayList.add(usbDevice);
					} else {
						if (CaptureSession.isDefaultDevice(usbDevice)) {
							arrayList.add(usbDevice);
						} else {
							ArrayList arrayList2 = ((CaptureSession) this.target).filters;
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
			synchronized (((CaptureSession) this.target).connectedDevices) {
				((CaptureSession) this.target).connectedDevices.addAll(arrayList);
			}
			synchronized (((CaptureSession) this.target).lock) {
				try {
					int size3 = arrayList.size();
					int i3 = 0;
					while (i3 < size3) {
						Object obj3 = arrayList.get(i3);
						i3++;
						UsbDevice usbDevice2 = (UsbDevice) obj3;
						CaptureSession captureSession = (CaptureSession) this.target;
						captureSession.attachDevice(usbDevice2);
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

	private final void runWithReentryGuard() {
		GuardedTask guardedTask = (GuardedTask) this.target;
		synchronized (guardedTask.lock) {
			if (guardedTask.running) {
				return;
			}
			guardedTask.running = true;
		}
		try {
			((GuardedTask) this.target).execute();
		} catch (Exception exception) {
			((GuardedTask) this.target).errorReporter.report(2023, -1L, exception);
		}
		GuardedTask guardedTask2 = (GuardedTask) this.target;
		synchronized (guardedTask2.lock) {
			guardedTask2.running = false;
		}
	}

	private final void initOnce() {
		AdShieldState adShieldState = (AdShieldState) this.target;
		if (adShieldState.initialized == null) {
			synchronized (AdShieldState.LOCK) {
				if (adShieldState.initialized != null) {
					return;
				}
				boolean z = false;
				boolean z2 = false;
				try {
					z2 = ((Boolean) AdConfig.adShieldEnabled.getValue()).booleanValue();
				} catch (IllegalStateException unused) {

				}
				if (z2) {
					try {
						AdShieldState.shield = ShieldFactory.create(((AdShieldState) this.target).config.context, "ADSHIELD");
						z = z2;
					} catch (Throwable unused2) {

					}
				}
				((AdShieldState) this.target).initialized = Boolean.valueOf(z);
				AdShieldState.LOCK.open();
			}
		}
	}

	private final void logBackgroundState() {
		ForegroundTracker foregroundTracker = (ForegroundTracker) this.target;
		synchronized (foregroundTracker.lock) {
			if (foregroundTracker.pending.get() && foregroundTracker.started) {
				foregroundTracker.pending.set(false);
				int i = zze.zza;
				zzo.zzd("App went background");
				ArrayList arrayList = foregroundTracker.listeners;
				int size = arrayList.size();
				int i2 = 0;
				while (i2 < size) {
					Object obj = arrayList.get(i2);
					i2++;
					ForegroundListener foregroundListener = (ForegroundListener) obj;
					try {
						foregroundListener.onForegroundChanged(false);
					} catch (Exception e) {
						zzo.zzg("", e);
					}
				}
			} else {
				int i3 = zze.zza;
				zzo.zzd("App is still foreground");
			}
			return;
		}
	}

	private final void writeClearcutLog() {
		ConfigFlag configFlag = (ConfigFlag) this.target;
		synchronized (configFlag) {
			try {
				ClearcutClient clearcutClient = (ClearcutClient) configFlag.client;
				if (!clearcutClient.connected) {
					return;
				}
				ClearcutConnection clearcutConnection = (ClearcutConnection) clearcutClient.service;
				byte[] bArr = (byte[]) configFlag.payload;
				ServiceProxy serviceProxy = (ServiceProxy) clearcutConnection;
				Parcel parcel = serviceProxy.obtainParcel();
				parcel.writeByteArray(bArr);
				serviceProxy.transact(parcel, 5);

				ServiceProxy serviceProxy2 = (ServiceProxy) clearcutClient.service;
				Parcel parcel2 = serviceProxy2.obtainParcel();
				parcel2.writeInt(0);
				serviceProxy2.transact(parcel2, 6);

				ClearcutConnection clearcutConnection2 = (ClearcutConnection) clearcutClient.service;
				int i = configFlag.eventCode;
				ServiceProxy serviceProxy3 = (ServiceProxy) clearcutConnection2;
				Parcel parcel3 = serviceProxy3.obtainParcel();
				parcel3.writeInt(i);
				serviceProxy3.transact(parcel3, 7);

				ServiceProxy serviceProxy4 = (ServiceProxy) clearcutClient.service;
				Parcel parcel4 = serviceProxy4.obtainParcel();
				parcel4.writeIntArray(null);
				serviceProxy4.transact(parcel4, 4);

				ServiceProxy serviceProxy5 = (ServiceProxy) clearcutClient.service;
				serviceProxy5.transact(serviceProxy5.obtainParcel(), 3);
			} catch (RemoteException remoteException) {
				zzo.zze("Clearcut log failed", remoteException);
			}
		}
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				USBCameraService usbCameraService = (USBCameraService) ((ServiceHolder2) this.target).service;
				UsbDevice usbDevice4 = usbCameraService.primaryCamera != null ? usbCameraService.primaryCamera.getDevice() : usbCameraService.secondaryCamera != null ? usbCameraService.secondaryCamera.getDevice() : usbCameraService.superCamera != null ? usbCameraService.superCamera.getDevice() : null;
				usbCameraService.uploadManualRecording();
				ArrayList connectedDevices = usbCameraService.deviceManager.getConnectedDevices();
				if (usbDevice4 != null && connectedDevices.contains(usbDevice4)) {
					usbCameraService.deviceManager.detach(usbDevice4);
					return;
				}
				return;
			case 1:
				ServiceHolder2 serviceHolder2 = ((CameraOpenTask) this.target).serviceHolder;
				((USBCameraService) serviceHolder2.service).stopMotionDetection();
				((USBCameraService) serviceHolder2.service).stopRecording(false);
				return;
			case 2:
				USBCameraService usbCameraService2 = ((CameraServiceTask) this.target).service;
				SparseIntArray sparseIntArray = USBCameraService.deviceIdCounts;
				if (usbCameraService2.hasAnyCamera()) {
					usbCameraService2.fileSaver.setSize(usbCameraService2.getPreviewHeight(), usbCameraService2.getPreviewWidth());
					usbCameraService2.openOverlayCamera();
					PowerManager.WakeLock wakeLock = usbCameraService2.wakeLock;
					if (wakeLock != null && !wakeLock.isHeld()) {
						usbCameraService2.wakeLock.acquire();
					}
					if (usbCameraService2.primaryCamera != null || usbCameraService2.superCamera != null) {
						usbCameraService2.sendStatusUpdate(18, 0);
					}
					if (usbCameraService2.secondaryCamera != null) {
						usbCameraService2.sendStatusUpdate(18, 1);
					}
					if (usbCameraService2.displayGps || usbCameraService2.cameraOpen || usbCameraService2.exifLocation) {
						usbCameraService2.startLocationUpdates();
					}
					if (usbCameraService2.prefs.getBoolean("auto_motion_detect_after_connected", false)) {
						usbCameraService2.startMotionDetection();
					} else {
						if (usbCameraService2.prefs.getBoolean("auto_record_after_connected", false)) {
							int parseIntOrDefault = AppUtils.parseIntOrDefault(0, usbCameraService2.prefs.getString("record_delay", "0"));
							if (parseIntOrDefault <= 0) {
								usbCameraService2.startRecording3(false);
							} else {
								Handler handler = usbCameraService2.handler;
								if (handler != null) {
									handler.postDelayed(new CameraServiceTask(usbCameraService2, 5), parseIntOrDefault * 1000L);
								}
							}
						}
					}
					if (usbCameraService2.frameDropped) {
						if (usbCameraService2.audioEnabled) {
							CameraHttpServer cameraHttpServer = usbCameraService2.motionHost;
							if (!cameraHttpServer.serverStarted) {
								cameraHttpServer.startServer();
							}
							if (usbCameraService2.cameraReady && !usbCameraService2.isServerActive()) {
								usbCameraService2.resetClientStatus();
							}
						}
						ArrayList arrayList = usbCameraService2.formatList;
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
						if (usbCameraService2.prefs.getBoolean("auto_server_after_connected", false)) {
							usbCameraService2.motionHost.startServer();
							if (usbCameraService2.prefs.getBoolean("auto_rtsp_after_connected", false) && !usbCameraService2.isServerActive()) {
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
					usbCameraService2.resetPendingState();
				}
				return;
			case 3:
				pollNewUsbDevices();
				return;
			case 4:
				((VUMeterView) this.target).invalidate();
				return;
			case 5:
				((PlaybackHolder) this.target).seekTo(0);
				return;
			case 6:
				((ViewPager) this.target).j(0);
				return;
			case 7:
				try {
					((WatermarkOverlay) this.target).released = true;
					WatermarkOverlay watermarkOverlay = (WatermarkOverlay) this.target;
					WatermarkOverlay.drawOverlay(watermarkOverlay, watermarkOverlay.drawable);
					return;
				} finally {
					((WatermarkOverlay) this.target).released = false;
				}
			case 8:
				Worker worker = (Worker) this.target;
				try {
					worker.m.i(worker.doWork());
					return;
				} catch (Throwable th) {
					worker.m.j(th);
					return;
				}
			case 9:
				((ManagedService) this.target).stop();
				return;
			case 10:
				ConnectionClient connectionClient = ((ManagedService) ((TaggedHolder) this.target).target).connection;
				connectionClient.disconnect(connectionClient.getClass().getName() + " disconnecting because it was signed out.");
				return;
			case 11:
				((ResultHolder) this.target).callback.onResult(new ConnectionResult(4, null, null));
				return;
			case 12:
				throw null;
			case 13:
				zzb zzbVar = (zzb) this.target;
				Thread.currentThread();
				zzbVar.getClass();
				zzbVar.zza();
				return;
			case 14:
				((CodecSelectionUtil) this.target).flush();
				return;
			case 15:
				zzac zzacVar = (zzac) this.target;
				if (zzacVar.n) {
					zzacVar.i.finish();
					return;
				}
				return;
			case 16:
				((EventRelay) this.target).listener.zza_3();
				return;
			case 17:
				((PendingCounter) this.target).pending--;
				return;
			case 18:
				((DelayedTask) this.target).execute();
				return;
			case 19:
				AdLoadError loadError = new AdLoadError(4, "Web view timed out.");
				AdWebViewLoader adWebViewLoader = (AdWebViewLoader) this.target;
				adWebViewLoader.onLoadFailed(loadError);
				return;
			case 20:
				runWithReentryGuard();
				return;
			case 21:
				initOnce();
				return;
			case 22:
				((RetryScheduler) this.target).tick();
				return;
			case 23:
				MethodLoader methodLoader = (MethodLoader) this.target;
				methodLoader.getClass();
				try {
					LoaderSource loaderSource = methodLoader.source;
					ClassLoader classLoader = loaderSource.classLoader;
					byte[] key = loaderSource.key;
					String className = methodLoader.className;
					loaderSource.decoder.getClass();
					Class<?> loadClass = classLoader.loadClass(new String(ProtoEnum.decode(className, key), "UTF-8"));
					if (loadClass != null) {
						byte[] key2 = loaderSource.key;
						String methodName = methodLoader.methodName;
						methodLoader.source.decoder.getClass();
						methodLoader.method = loadClass.getMethod(new String(ProtoEnum.decode(methodName, key2), "UTF-8"), methodLoader.paramTypes);
					}
					return;
				} catch (MethodLoadException | UnsupportedEncodingException | ClassNotFoundException | NoSuchMethodException | NullPointerException unused) {
					return;
				} finally {
					methodLoader.latch.countDown();
				}
			case 24:
				((StateListener) this.target).notifyState(3);
				return;
			case 25:
				logBackgroundState();
				return;
			case 26:
				Runnable runnable = (Runnable) this.target;
				try {
					runnable.run();
					return;
				} catch (RuntimeException e2) {
					Log.e("ServiceConnMgrImpl", "error caused by ", e2);
					return;
				}
			case 27:
				((CacheCleaner) this.target).clean();
				return;
			case 28:
				writeClearcutLog();
				return;
			default:
				ConfigResult configResult = (ConfigResult) this.target;
				configResult.getClass();

				while (true) {
					LatencyTracker latencyTracker;
					TimingReport report;
					try {
						latencyTracker = (LatencyTracker) ((ArrayBlockingQueue) configResult.queue).take();
						report = latencyTracker.buildReport();
					} catch (InterruptedException e3) {
						int i3 = zze.zza;
						zzo.zzj("CsiReporter:reporter interrupted", e3);
						return;
					}
					if (!TextUtils.isEmpty(report.tag)) {
						LinkedHashMap linkedHashMap = (LinkedHashMap) configResult.map;
						LinkedHashMap linkedHashMap2;
						synchronized (latencyTracker.lock) {
							zzt.zzh().a();
							linkedHashMap2 = latencyTracker.params;
						}
						configResult.store(configResult.merge(linkedHashMap, linkedHashMap2), report);
					}
				}
		}
	}

	public DispatchRunnable(int i, Object obj) {
		this.kind = i;
		this.target = obj;
	}
}
