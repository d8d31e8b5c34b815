package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import com.google.android.gms.ads.internal.util.zzcg;
import com.google.android.gms.ads.internal.util.zzs;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.Map;

public final class SystemEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public SystemEventReceiver() {
        this.kind = 9;
        this.target = ScreenStateMonitor.instance;
    }

    public SystemEventReceiver(ReceiverOwner owner, AudioEventListener listener) {
        this.kind = 6;
        this.target = listener;
    }

    public SystemEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void dispatchToReceivers(Context context, Intent intent) {
        zzcg receiverStore = (zzcg)this.target;
        synchronized(receiverStore) {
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

    // Each kind handles a different system broadcast for its target.
    @Override  // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        boolean granted;
        int kind = this.kind;
        boolean accepted = true;
        String detachedName = "";
        switch(kind) {
            case 0: {
                ((BaseNetworkReceiver)this.target).handleBroadcast();
                return;
            }
            case 1: {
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

                if(!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    return;
                }

                Logger.get().debug(NetworkStateTracker.TAG, "Network broadcast received");
                NetworkStateTracker tracker = (NetworkStateTracker)this.target;
                tracker.setState(tracker.readState());
                return;
            }
            case 3: {
                if(((CaptureSession)this.target).released) {
                    return;
                }

                String action = intent.getAction();
                if(((CaptureSession)this.target).permissionAction.equals(action)) {
                    synchronized(((CaptureSession)this.target)) {
                        UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                        if(device != null) {
                            granted = intent.getBooleanExtra("permission", false);
                            if(granted) {
                                ((CaptureSession)this.target).onPermissionGranted(device);
                            }
                            else {
                                ((CaptureSession)this.target).onPermissionDenied(device);
                            }
                        }

                        return;
                    }
                }

                if("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                    if(device == null) {
                        return;
                    }

                    CaptureSession session = (CaptureSession)this.target;
                    synchronized(session) {
                        if(((CaptureSession)this.target).attachedDevices.contains(device)) {
                            return;
                        }

                        added: {
                            if(((CaptureSession)this.target).deviceFilters.isEmpty()) {
                                ((CaptureSession)this.target).attachedDevices.add(device);
                            }
                            else if(!CaptureSession.isSupported(device)) {
                                ArrayList filters = ((CaptureSession)this.target).deviceFilters;
                                int size = filters.size();
                                for(int index = 0; index < size; ++index) {
                                    DeviceFilter filter = (DeviceFilter)filters.get(index);
                                    if(filter == null || !filter.matches(device)) {
                                        continue;
                                    }

                                    // The first matching filter decides: accept unless it is an exclusion.
                                    if(!filter.exclude) {
                                        ((CaptureSession)this.target).attachedDevices.add(device);
                                        break added;
                                    }

                                    break;
                                }

                                accepted = false;
                            }
                            else {
                                ((CaptureSession)this.target).attachedDevices.add(device);
                            }
                        }
                    }

                    if(accepted) {
                        ((CaptureSession)this.target).handleAttach(device, ((CaptureSession)this.target).getDeviceInfo(device));
                        if(((CaptureSession)this.target).released) {
                            return;
                        }

                        ((CaptureSession)this.target).handler.post(new DeviceAttachRunnable(((CaptureSession)this.target), device, 2));
                    }

                    return;
                }

                if(!"android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    return;
                }

                UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                if(device == null) {
                    return;
                }

                DeviceState state = (DeviceState)((CaptureSession)this.target).openDevices.remove(device);
                if(state != null) {
                    detachedName = state.descriptor.name;
                    state.close();
                }

                CaptureSession.notifyDetached(((CaptureSession)this.target), device, detachedName);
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
                if(this.isInitialStickyBroadcast()) {
                    return;
                }

                CameraRecorder recorder = (CameraRecorder)this.target;
                recorder.setRoute(AudioRouteResolver.resolve(context, intent, (RecorderOptions)recorder.options, ((AudioDeviceInfo)recorder.audioDevice), recorder.getAudioDevices()));
                return;
            }
            default: {
                zzs userState = (zzs)this.target;
                if(Objects.equals(intent.getAction(), "android.intent.action.USER_PRESENT")) {
                    userState.e = true;
                    return;
                }

                if("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    userState.e = false;
                }

                return;
            }
        }
    }
}
