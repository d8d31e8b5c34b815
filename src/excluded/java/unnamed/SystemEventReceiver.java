// Library roles of unnamed.SystemEventReceiver: kinds 0-2 and 4-10 and the default case, with their constructors and dispatchToReceivers (Google Mobile Ads receivers, WorkManager NetworkStateTracker, Media3 audio-becoming-noisy, HDMI audio capabilities and routing, screen state), which no app code creates; moved out of the build unchanged.
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import com.google.android.gms.ads.internal.util.zzcg;
import com.google.android.gms.ads.internal.util.zzs;
import j$.util.Objects;
import java.util.Map;
    /**
     * Kind 9 receiver bound to the shared ScreenStateMonitor.instance, so screen broadcasts
     * received here update that one monitor.
     */
    public SystemEventReceiver() {
        this.kind = 9;
        this.target = ScreenStateMonitor.instance;
    }

    /**
     * Kind 6 receiver that forwards audio-becoming-noisy broadcasts to the given listener.
     */
    public SystemEventReceiver(ReceiverOwner owner, AudioEventListener listener) {
        this.kind = 6;
        this.target = listener;
    }

    /**
     * Collects every receiver in the store's map whose IntentFilter lists the intent's action,
     * then calls onReceive on each in map iteration order, all while holding the store's lock so
     * other threads synchronizing on it cannot change registrations mid-dispatch.
     */
    private final void dispatchToReceivers(Context context, Intent intent) {
        zzcg receiverStore = (zzcg)this.target;
        synchronized(receiverStore) {
            // Matches are copied into a list first, so onReceive runs only after the map iteration
            // has finished and a receiver that changes the map cannot disturb it.
            ArrayList receiversSnapshot = new ArrayList();
            for(Object item: receiverStore.b.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if(((IntentFilter) entry.getValue()).hasAction(intent.getAction())) {
                    receiversSnapshot.add(((BroadcastReceiver) entry.getKey()));
                }
            }

            int size = receiversSnapshot.size();
            int index;
            for(index = 0; index < size; ++index) {
                ((BroadcastReceiver)receiversSnapshot.get(index)).onReceive(context, intent);
            }
        }
    }

            case 0: {
                ((BaseNetworkReceiver)this.target).handleBroadcast();
                return;
            }
            case 1: {
                // A null intent is dropped before the listener sees it.
                if(intent == null) {
                    return;
                }

                ((IntentListener)this.target).handleIntent(intent);
                return;
            }
            case 2: {
                if(intent == null) {
                    return;
                }

                if(intent.getAction() == null) {
                    return;
                }

                // Any action other than connectivity change is ignored, so only that broadcast
                // triggers a fresh readState, which is then pushed through setState.
                if(!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    return;
                }

                Logger.get().debug(NetworkStateTracker.TAG, "Network broadcast received");
                NetworkStateTracker tracker = (NetworkStateTracker)this.target;
                tracker.setState(tracker.readState());
                return;
            }
            case 4: {
                ((ChangeObserver)this.target).onChange();
                return;
            }
            case 5: {
                ((EventController)this.target).dispatch(3);
                return;
            }
            case 6: {
                // Comparing from the constant side keeps a null action from throwing; any other
                // action is ignored.
                if(!"android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
                    return;
                }

                ((AudioEventListener)this.target).onEvent(new AudioEvent(6));
                return;
            }
            case 7: {
                this.dispatchToReceivers(context, intent);
                return;
            }
            case 8: {
                ((BackgroundTaskRunner)this.target).executor.execute(new ServiceConnectedCallback(this, 9, context));
                return;
            }
            case 9: {
                ScreenStateMonitor monitor = (ScreenStateMonitor)this.target;
                // SCREEN_OFF notifies with true and SCREEN_ON with false; listeners are called
                // before screenOff is updated, so during notification the field still holds the
                // previous state. Other actions change nothing.
                if(intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    monitor.notifyScreenState(true, monitor.listeners);
                    monitor.screenOff = true;
                    return;
                }

                if(intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    monitor.notifyScreenState(false, monitor.listeners);
                    monitor.screenOff = false;
                }

                return;
            }
            case 10: {
                // isInitialStickyBroadcast is true for the sticky value replayed at registration;
                // skipping it means the route is resolved again only on later broadcasts.
                if(this.isInitialStickyBroadcast()) {
                    return;
                }

                CameraRecorder recorder = (CameraRecorder)this.target;
                // The new route is computed from the intent plus the recorder's options, its
                // current audio device and the device list, and is stored with setRoute.
                recorder.setRoute(AudioRouteResolver.resolve(context, intent, (RecorderOptions)recorder.options, ((AudioDeviceInfo)recorder.audioDevice), recorder.getAudioDevices()));
                return;
            }
            default: {
                zzs userState = (zzs)this.target;
                // USER_PRESENT sets e to true and SCREEN_OFF sets it to false; any other action
                // leaves it as is. Objects.equals tolerates a null action.
                if(Objects.equals(intent.getAction(), "android.intent.action.USER_PRESENT")) {
                    userState.e = true;
                    return;
                }

                if("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    userState.e = false;
                }

                return;
            }
