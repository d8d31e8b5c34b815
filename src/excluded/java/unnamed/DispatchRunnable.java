// Library roles of unnamed.DispatchRunnable: kinds 5, 6 and 8-28 and the default case, the kind-12 constructor and the helpers runWithReentryGuard, initOnce, logBackgroundState, writeClearcutLog (Media3 and ViewPager helpers, WorkManager Worker, GMS base, Google Mobile Ads, UMP consent-form timeout, ServiceConnMgrImpl), which no app code creates; moved out of the build unchanged.
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Worker;
import com.google.android.gms.ads.internal.overlay.zzac;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.zzb;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.common.ConnectionResult;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
	public DispatchRunnable(Owner owner, SizeOptions sizeOptions) {
		this.kind = 12;
		this.target = sizeOptions;
	}

	/**
	 * Only one run proceeds at a time: the running flag is tested and set together under the lock,
	 * so a second call made while execute() is still running returns at once instead of waiting or
	 * running twice.
	 */
	private final void runWithReentryGuard() {
		GuardedTask guardedTask = (GuardedTask) this.target;
		synchronized (guardedTask.lock) {
			if (guardedTask.running) {
				return;
			}
			guardedTask.running = true;
		}
		// execute() runs outside the lock, so other callers only see the flag and are never
		// blocked for its duration; an Exception is passed to the error reporter rather than
		// thrown.
		try {
			((GuardedTask) this.target).execute();
		} catch (Exception exception) {
			((GuardedTask) this.target).errorReporter.report(2023, -1L, exception);
		}
		// The flag is cleared after the run or its reported failure, so a later call can start a
		// new run.
		GuardedTask guardedTask2 = (GuardedTask) this.target;
		synchronized (guardedTask2.lock) {
			guardedTask2.running = false;
		}
	}

	/**
	 * Double-checked initialization: a null initialized means not yet decided, and the second
	 * check under LOCK stops two threads that both saw null from creating the shield twice.
	 */
	private final void initOnce() {
		AdShieldState adShieldState = (AdShieldState) this.target;
		if (adShieldState.initialized == null) {
			synchronized (AdShieldState.LOCK) {
				if (adShieldState.initialized != null) {
					return;
				}
				boolean z = false;
				boolean z2 = false;
				// If reading the flag throws IllegalStateException, z2 stays false and the shield
				// is treated as disabled.
				try {
					z2 = ((Boolean) AdConfig.adShieldEnabled.getValue()).booleanValue();
				} catch (IllegalStateException unused) {

				}
				if (z2) {
					try {
						AdShieldState.shield = ShieldFactory.create(((AdShieldState) this.target).config.context, "ADSHIELD");
						// z becomes true only when creation succeeds, so a throwing factory
						// records false instead of failing the caller.
						z = z2;
					} catch (Throwable unused2) {

					}
				}
				((AdShieldState) this.target).initialized = Boolean.valueOf(z);
				// LOCK is opened only after initialized holds its final value.
				AdShieldState.LOCK.open();
			}
		}
	}

	private final void logBackgroundState() {
		ForegroundTracker foregroundTracker = (ForegroundTracker) this.target;
		synchronized (foregroundTracker.lock) {
			// The message and callbacks fire only while pending is set and tracking has started;
			// clearing pending makes a repeated run take the else branch instead of notifying
			// again.
			if (foregroundTracker.pending.get() && foregroundTracker.started) {
				foregroundTracker.pending.set(false);
				int i = zze.zza;
				zzo.zzd("App went background");
				ArrayList arrayList = foregroundTracker.listeners;
				int size = arrayList.size();
				int i2 = 0;
				// The list size is read once before the loop, and an exception from one listener
				// is logged so the remaining listeners still get false.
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
		// Nothing is sent unless the client is connected; a RemoteException at any step skips the
		// remaining transactions and is only logged.
		synchronized (configFlag) {
			try {
				ClearcutClient clearcutClient = (ClearcutClient) configFlag.client;
				if (!clearcutClient.connected) {
					return;
				}
				ClearcutConnection clearcutConnection = (ClearcutConnection) clearcutClient.service;
				byte[] bArr = (byte[]) configFlag.payload;
				ServiceProxy serviceProxy = (ServiceProxy) clearcutConnection;
				// Each transaction gets a fresh parcel and they go out in a fixed order: the
				// payload bytes, the int 0, the event code, a null int array, then an empty
				// parcel.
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

			case 5:
				((PlaybackHolder) this.target).seekTo(0);
				return;
			case 6:
				((ViewPager) this.target).j(0);
				return;
			case 8:
				Worker worker = (Worker) this.target;
				try {
					// The result of doWork() is handed to m.i, and any Throwable, including an
					// Error, goes to m.j instead, so the caller never sees it thrown.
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
				/**
				 * The reason text carries the runtime class name of the connection client.
				 */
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
				/**
				 * getClass() here only throws NullPointerException when target is null.
				 */
				zzbVar.getClass();
				zzbVar.zza();
				return;
			case 14:
				((CodecSelectionUtil) this.target).flush();
				return;
			case 15:
				zzac zzacVar = (zzac) this.target;
				/**
				 * The activity is finished only while the n flag is set; otherwise the task does
				 * nothing.
				 */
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
					// Both the class name and the method name are stored encoded and are decoded
					// with the source key before lookup; when loadClass returns null no method is
					// looked up.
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
					// The latch is counted down in finally, so threads waiting on it are released
					// whether or not the method was found.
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
					// Only RuntimeException is caught and logged; Errors still propagate.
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

				/**
				 * This loop never returns normally: take() blocks until a tracker is queued, and
				 * only an interrupt ends it.
				 */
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
					// Reports with an empty tag are skipped without storing anything.
					if (!TextUtils.isEmpty(report.tag)) {
						LinkedHashMap linkedHashMap = (LinkedHashMap) configResult.map;
						LinkedHashMap linkedHashMap2;
						// The tracker's params are read under its lock, then merged with the
						// stored map outside it and saved together with the report.
						synchronized (latencyTracker.lock) {
							zzt.zzh().a();
							linkedHashMap2 = latencyTracker.params;
						}
						configResult.store(configResult.merge(linkedHashMap, linkedHashMap2), report);
					}
				}
