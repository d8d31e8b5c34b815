// Library roles of unnamed.CameraRecorder: the Media3 AudioCapabilitiesReceiver role (first constructor, getDeviceList, onCapabilitiesChanged, refreshCapabilities) and the HSDP bound-service-client role (ServiceConnMgrImpl/HsdpClientImpl: constructor, postTask, post, notifyDisconnected), which no app code creates; moved out of the build unchanged.
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
    /**
     * Sets up the audio-capabilities role. It keeps the application context rather than the passed
     * context. It builds the handler on the calling thread's looper, or on the main looper when
     * that thread has none. A settings observer is created only on devices from two listed
     * manufacturers.
     */
    public CameraRecorder(Context context, CapabilitiesCallback capabilitiesCallback, AudioAttributesWrapper attributes, AudioDeviceInfo audioDeviceInfo) {
        final Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.source = capabilitiesCallback;
        this.options = attributes;
        this.audioDevice = audioDeviceInfo;
        final String device = PlatformInfo.DEVICE;
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper == null ? Looper.getMainLooper() : looper, null);
        this.fileDescriptor = handler;
        this.contextRef = new CapabilitiesReceiver(this);
        this.listeners = new RoutingCallback(10, this);
        final ArrayBackedList e = AudioCapabilities.DEFAULT_LIST;
        final String manufacturer = Build.MANUFACTURER;
        Uri uri;
        // Build.MANUFACTURER must equal one of the two names exactly, including case. On every
        // other device uri stays null and no global setting is looked up.
        if (!manufacturer.equals("Amazon") && !manufacturer.equals("Xiaomi")) {
            uri = null;
        }
        else {
            uri = Settings.Global.getUriFor("external_surround_sound_enabled");
        }
        // videoEncoder is either the observer or null. Code that reads it for this role has to
        // allow for null.
        if (uri != null) {
            this.videoEncoder = new SurroundSettingObserver(this, handler, applicationContext.getContentResolver(), uri);
        }
        else {
            this.videoEncoder = null;
        }
    }

    /**
     * Wraps the task in a kind-0 ServiceTask, so it reaches the handler through post's extra
     * DispatchRunnable wrapper.
     */
    public void postTask(final Runnable runnable) {
        this.post(new ServiceTask(this, 0, runnable));
    }

    /**
     * The device list comes from audioEncoder only on API 32 and up, and only when audioEncoder is
     * set. Below API 32, or when it is null, the result is ArrayBackedList.EMPTY.
     */
    public List getDeviceList() {
        if (Build.VERSION.SDK_INT >= 32) {
            final RoutingInfo routing = (RoutingInfo)this.audioEncoder;
            if (routing != null) {
                return routing.getDevices();
            }
        }
        final ListCursor cursor = ListBase.EMPTY_CURSOR;
        return ArrayBackedList.EMPTY;
    }

    /**
     * Does nothing unless recording is true and the capabilities differ from those stored in
     * state, so a repeated value is dropped. The output is prepared before its capabilities are
     * read. It is updated only if it already had capabilities that differ, and then its listener
     * is notified with -1 and CAPABILITIES and invalidated.
     */
    public void onCapabilitiesChanged(final AudioCapabilities capabilities) {
        if (this.recording && !capabilities.equals((AudioCapabilities)this.state)) {
            this.state = capabilities;
            final AudioOutput output = (AudioOutput)((CapabilitiesCallback)this.source).audioSink;
            output.prepare();
            final AudioCapabilities current = output.capabilities;
            if (current != null && !capabilities.equals(current)) {
                output.capabilities = capabilities;
                final OutputListener listener = output.listener;
                if (listener != null) {
                    listener.notifyChange(-1, ChangeReason.CAPABILITIES);
                    listener.invalidate();
                }
            }
        }
    }

    /**
     * Registering a null receiver returns the current sticky intent for the HDMI audio plug
     * action, or null if there is none. Its result goes through onCapabilitiesChanged, so the
     * recording and equality checks still apply.
     */
    public void refreshCapabilities() {
        final List e = this.getDeviceList();
        final Context b = (Context)this.appContext;
        final AudioAttributesWrapper attributes = (AudioAttributesWrapper)this.options;
        final AudioDeviceInfo device = (AudioDeviceInfo)this.audioDevice;
        final ArrayBackedList e2 = AudioCapabilities.DEFAULT_LIST;
        this.onCapabilitiesChanged(AudioCapabilities.fromIntent(b, b.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")), attributes, device, e));
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed during the
     * loop cause no ConcurrentModificationException. Each listener gets one log line and one
     * kind-18 task on its owner's handler.
     */
    public void notifyDisconnected() {
        for (final ConnectionListener listener : (CopyOnWriteArrayList<ConnectionListener>)this.listeners) {
            Log.i("HsdpClientImpl", "HSDP bound service disconnected");
            ((Handler)((HandlerProvider)listener.owner.client).getHandler()).post(new ListenerTask(18, listener));
        }
    }

    public void post(final Runnable runnable) {
        ((Handler)((HandlerProvider)this.source).getHandler()).post(new DispatchRunnable(26, runnable));
    }

    /**
     * Builds the bound-service-client role. The fields hold other types here: context, name,
     * intent and bind listener sit where the first constructor stores the handler, context,
     * observer and routing info. The methods of each role cast the fields to that role's own
     * types.
     */
    public CameraRecorder(Context context, String name, Intent intent, BindListener bindListener) {
        this.contextRef = new ArrayList<>();
        this.listeners = new CopyOnWriteArrayList<>();
        this.fileDescriptor = context;
        this.appContext = name;
        this.videoEncoder = intent;
        this.audioEncoder = bindListener;
        this.source = Lazies.lazy(new NamedSupplier(name, 4));
        this.state = new ServiceConnectionImpl(0, this);
    }

