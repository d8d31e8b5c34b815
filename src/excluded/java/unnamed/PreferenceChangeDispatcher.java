/*
 * Routes SharedPreferences change callbacks to one of several behaviours picked by the kind code
 * fixed at construction, with target and data meaning different things for each kind. Kind 0
 * forwards each change to every zzbx in a zzbz host's list, kind 1 timestamps matching registry
 * entries, kind 2 refreshes a SignalSink's value, and any other kind mirrors watched keys into a
 * JSONObject. The no-argument constructor makes kind 3 with a fresh JSONObject but leaves target
 * null, so target must hold a List of keys before a non-null key arrives.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.internal.util.zzac;
import com.google.android.gms.ads.internal.util.zzbx;
import com.google.android.gms.ads.internal.util.zzbz;
import com.google.android.gms.ads.internal.zzt;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceChangeDispatcher implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Selects the branch in onSharedPreferenceChanged: 0, 1 or 2, and anything else falls to the
     * JSON mirror.
     */
    public final int kind;
    /**
     * The constructor's String for kinds 0 to 2; the JSONObject snapshot for the default branch.
     */
    public final Object data;
    /**
     * Its type must match what the chosen branch casts it to: zzbz for 0,
     * PreferenceListenerRegistry for 1, SignalSink for 2, otherwise a List of watched keys.
     */
    public Object target;

    public PreferenceChangeDispatcher() {
        this.kind = 3;
        this.data = new JSONObject();
    }
    public PreferenceChangeDispatcher(Object adapter, String str, int what) {
        kind = what;
        target = adapter;
        data = str;
    }

    /**
     * Fixes kind 1 and rejects a null registry here, before notifyChange synchronizes on it.
     */
    public PreferenceChangeDispatcher(PreferenceListenerRegistry registry, String str) {
        this.kind = 1;
        Objects.requireNonNull(registry);
        this.target = registry;
        this.data = str;
    }

    /**
     * Walks the registry's listener list by index while holding the registry's lock. For example,
     * if data is "p", an entry's watchedKeys maps "p" to {"volume"}, and "volume" changes, that
     * entry's tracker records the current time with -1. A change to any other key skips that
     * entry.
     */
    private final void notifyChange(SharedPreferences sharedPreferences, String str) {
        PreferenceListenerRegistry registry;
        {
            registry = (PreferenceListenerRegistry) this.target;
        }
        synchronized (registry) {
            ArrayList arrayList = registry.listeners;
            int size = arrayList.size();
            int i = 0;
            while (i < size) {
                Object obj = arrayList.get(i);
                i++;
                ListenerEntry entry = (ListenerEntry) obj;
                String str2 = (String) this.data;
                PreferenceListenerRegistry owner = entry.registry;
                Map map = entry.watchedKeys;
                // Throws NullPointerException here if an entry has no owning registry.
                owner.getClass();
                // The containsKey test must come first: a missing key makes get return null, and
                // calling contains on it would throw.
                if (map.containsKey(str2) && ((Set) map.get(str2)).contains(str)) {
                    ApiCallBase apiCallBase = owner.callBase;
                    ((ClockSource) ((SignalLogger) apiCallBase.clock)).getClass();
                    long currentTimeMillis = System.currentTimeMillis();
                    ((UpdateTracker) apiCallBase.tracker).recordChange(currentTimeMillis, -1);
                }
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        switch (this.kind) {
            case 0:
                zzbz listenerHost;
                {
                    listenerHost = (zzbz) this.target;
                }
                // Each registered zzbx receives the preferences, this dispatcher's data string and
                // the changed key.
                synchronized (listenerHost) {
                    ArrayList arrayList = listenerHost.b;
                    int size = arrayList.size();
                    int i = 0;
                    while (i < size) {
                        Object obj = arrayList.get(i);
                        i++;
                        ((zzbx) obj).zza(sharedPreferences, (String) this.data, str);
                    }
                }
                return;
            case 1:
                notifyChange(sharedPreferences, str);
                return;
            case 2:
                SignalSink signalSink = (SignalSink) this.target;
                String str2 = (String) this.data;
                Context context = signalSink.context;
                // Recomputes the value from the context and data string on every change, whichever
                // key changed.
                signalSink.currentValue.set(zzac.zzb(context, str2));
                return;
            default:
                // Null keys and keys outside the watched List are ignored. For a watched key "a"
                // set to 5 the snapshot gains "a": 5; after "a" is deleted getAll has no value, so
                // the entry is removed.
                if (str != null && ((List) this.target).contains(str)) {
                    try {
                        Object obj2 = sharedPreferences.getAll().get(str);
                        JSONObject jSONObject = (JSONObject) this.data;
                        if (obj2 == null) {
                            jSONObject.remove(str);
                            return;
                        }
                        jSONObject.put(str, obj2);
                        return;
                    } catch (JSONException e) {
                        // JSONObject.put throws for values such as a non-finite double; the error
                        // goes to zzt.zzh() with this tag, and the change is dropped.
                        zzt.zzh().g("InspectorSharedPreferenceCollector.onSharedPreferenceChanged", e);
                        return;
                    }
                }
                return;
        }
    }
}
