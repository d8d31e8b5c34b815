/*
 * Tracks the loading of ad slots. Each slot maps to a SlotState whose status is Integer.MAX_VALUE
 * while pending, 9 once onLoadFinished takes it and 8 once cancelled, and describe() joins every
 * non-pending state. finish measures from the last recordStartTime or addPending call; with
 * neither, startTime is still 0 and the duration covers all time since boot. Every method locks on
 * the tracker, which is also handed to each LoadCallback that runs on another executor.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.ads.internal.client.zzba;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdLoadTracker {
    /**
     * Keyed by LoadSlot. The LinkedHashMap keeps first-insertion order for describe(), and putting
     * an existing slot again replaces its state without moving it.
     */
    public final LinkedHashMap loadSlots;
    public final boolean monitoringEnabled;
    public final LoadReporter reporter;
    public final HolderWrapper requestSource;
    public final EventSink eventSink;
    public final SignalLogger sessionListener;
    /**
     * Set by finish; from then on cancel leaves every state as it is.
     */
    public boolean finished;
    public long loadDurationMs;
    public long startTime;

    public AdLoadTracker(SignalLogger listener, HolderWrapper holder, LoadReporter reporter, EventSink sink) {
        this.loadSlots = new LinkedHashMap();
        this.sessionListener = listener;
        this.requestSource = holder;
        this.monitoringEnabled = ((Boolean) zzba.zzc().getValue(AdConfig.loadMonitoringFlag)).booleanValue();
        this.reporter = reporter;
        this.eventSink = sink;
    }

    /**
     * Records the current start time
     */
    public final synchronized void recordStartTime() {
        ((ClockSource) this.sessionListener).getClass();
        // The cast above throws ClassCastException unless the listener is a ClockSource. The time
        // comes from SystemClock.elapsedRealtime, in milliseconds since boot including deep sleep.
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Records the start time and adds an entry for each slot that has a name
     */
    public final synchronized void addPending(List slots) {
        ((ClockSource) this.sessionListener).getClass();
        this.startTime = SystemClock.elapsedRealtime();
        Iterator iterator = slots.iterator();
        while(iterator.hasNext()) {
            LoadSlot slot = (LoadSlot) iterator.next();
            String name = slot.name;
            // TextUtils.isEmpty is true for both null and empty names, so such slots never enter
            // the map.
            if (!TextUtils.isEmpty(name)) {
                this.loadSlots.put(slot, new SlotState(name, slot.metadata, Integer.MAX_VALUE, 0L, null));
            }
        }
    }

    public final synchronized void finish(LoadSlot slot) {
        ((ClockSource) this.sessionListener).getClass();
        // For example, startTime 10,000 and a finish at 12,500 give 2,500 ms.
        this.loadDurationMs = SystemClock.elapsedRealtime() - this.startTime;
        if (slot != null) {
            this.reporter.report(slot);
        }
        this.finished = true;
    }

    public final synchronized void onLoadFinished(LoadRequest request, LoadSlot slot, ListenableResult future, LoadContext loadContext) {
        final LoadDetails details = (LoadDetails) request.payload.details;
        ((ClockSource)this.sessionListener).getClass();
        long startTime = SystemClock.elapsedRealtime();

        final String name = slot.name;
        // Only null names are skipped here, so an empty name still gets an entry, unlike in
        // addPending.
        if (name != null) {
            // Status 9 replaces any pending or cancelled state, so isCancelled returns false for
            // this slot afterwards.
            this.loadSlots.put(slot, new SlotState(name, slot.metadata, 9, 0, null));
            final LoadCallback callback = new LoadCallback(this, startTime, details, slot, name, loadContext, request);

            SignalExecutor executor = AdExecutors.loadExecutor;
            // The callback runs on loadExecutor once the future completes, carrying the time read
            // above rather than the tracker's startTime.
            future.addListener(new SwitchableRunnable(future, 0,  callback), executor);
        }
    }

    public final synchronized void cancel(LoadSlot slot) {
        SlotState state = (SlotState) this.loadSlots.get(slot);
        // Slots never added are ignored.
        if (state != null) {
            if (this.finished) {
                return;
            }

            state.status = 8;
        }
    }

    public final synchronized String describe() {
        ArrayList list = new ArrayList();

        Iterator iterator = this.loadSlots.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            SlotState state = (SlotState) entry.getValue();
            if (state.status != Integer.MAX_VALUE) {
                list.add(state.toString());
            }
        }
        // Returns an empty string when the map is empty or every entry is pending.
        return TextUtils.join("_", list);
    }

    public final synchronized long getLoadDuration() {
        return this.loadDurationMs;
    }

    public final boolean isCancelled(LoadSlot slot) {
        synchronized (this) {
            SlotState state = (SlotState) this.loadSlots.get(slot);
            if (state == null) {
                return false;
            }

            if (state.status == 8) {
                return true;
            }

            return false;
        }
    }
}
