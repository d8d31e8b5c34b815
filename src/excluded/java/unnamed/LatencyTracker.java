/*
 * Collects timestamped events measured against parent events and turns them into compact timing
 * strings, alongside a parameter map seeded with an action and the ad format. addEvent queues
 * events under lock, and buildReport consumes and clears that queue. mergeParam folds new values
 * into params through per-key mergers taken from a config lookup. Every method that touches the
 * queue or the map after construction does so while holding lock.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.zzt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class LatencyTracker {
    public final Object lock = new Object();
    public final LinkedList pendingEvents = new LinkedList();
    /**
     * Insertion-ordered, so the seeded keys stay first.
     */
    public final LinkedHashMap params = new LinkedHashMap();

    public LatencyTracker(String adFormat) {
        this.params.put("action", "make_wv");
        this.params.put("ad_format", adFormat);
    }

    /**
     * Times are SystemClock.elapsedRealtime milliseconds. The returned event has no name or parent
     * and serves as the parent for later addEvent calls.
     */
    public static final TimeEvent newTimestamp() {
        ((ClockSource) zzt.zzk()).getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        return new TimeEvent(elapsedRealtime, null, null);
    }

    /**
     * Only the first name is stored, and names must hold at least one entry or the indexing
     * throws.
     */
    public final void addEvent(TimeEvent parent, long time, String... names) {
        synchronized (this.lock) {
            TimeEvent event = new TimeEvent(time, names[0], parent);
            this.pendingEvents.add(event);
        }
    }

    public final TimingReport buildReport() {
        String timestamps;
        ConfigValueType flag = AdConfig.TIMESTAMP_REPORT_ENABLED;
        boolean booleanValue = ((Boolean) zzba.zzc().a(flag)).booleanValue();
        StringBuilder timings = new StringBuilder();
        HashMap hashMap = new HashMap();
        synchronized (this.lock) {
            LinkedList linkedList = this.pendingEvents;
            Iterator it = linkedList.iterator();
            while (it.hasNext()) {
                TimeEvent timeEvent = (TimeEvent) it.next();
                long time = timeEvent.time;
                String name = timeEvent.name;
                TimeEvent parent = timeEvent.parent;
                // Events without a parent or with a non-positive time are skipped but still
                // cleared. E.g. a parent at 1000 and an event "load" at 1250 append "load.250,".
                if (parent != null && time > 0) {
                    long elapsed = time - parent.time;
                    timings.append(name);
                    timings.append('.');
                    timings.append(elapsed);
                    timings.append(',');
                    if (booleanValue) {
                        // With the flag on, names sharing a parent time are joined with '+', e.g.
                        // "a+b". Group order then follows HashMap iteration, not event order.
                        if (!hashMap.containsKey(parent.time)) {
                            hashMap.put(parent.time, new StringBuilder(name));
                        } else {
                            ((StringBuilder) hashMap.get(parent.time)).append('+').append(name);
                        }
                    }
                }
            }
            linkedList.clear();
            if (!TextUtils.isEmpty(null)) {
                timings.append((String) null);
            } else if (timings.length() > 0) {
                // Drops the trailing comma.
                timings.setLength(timings.length() - 1);
            }
            StringBuilder grouped = new StringBuilder();
            if (booleanValue) {
                Iterator it2 = hashMap.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry entry = (Map.Entry) it2.next();
                    grouped.append((CharSequence) entry.getValue());
                    grouped.append('.');
                    // Worked example: a parent time of 1000, elapsed realtime now 5000 and wall
                    // clock 1,700,000 give 1000 - 5000 + 1,700,000 = 1,696,000.
                    long longValue = ((Long) entry.getKey()).longValue();
                    ((ClockSource) zzt.zzk()).getClass();
                    long currentTimeMillis = System.currentTimeMillis();
                    ((ClockSource) zzt.zzk()).getClass();
                    // Convert the elapsed-realtime timestamp to wall-clock time
                    grouped.append((longValue - SystemClock.elapsedRealtime()) + currentTimeMillis);
                    grouped.append(',');
                }
                if (grouped.length() > 0) {
                    grouped.setLength(grouped.length() - 1);
                }
                timestamps = grouped.toString();
            } else {
                timestamps = null;
            }
        }
        // timestamps is null whenever the flag is off.
        return new TimingReport(timings.toString(), timestamps);
    }

    public final void mergeParam(String key, String value) {
        ConfigResult result;
        ParamMerger paramMerger;
        // An empty or null value, or a null lookup result, leaves params unchanged.
        if (!TextUtils.isEmpty(value) && (result = zzt.zzh().a()) != null) {
            synchronized (this.lock) {
                HashMap hashMap = (HashMap) result.values;
                paramMerger = (ParamMerger) hashMap.get(key);
                if (paramMerger == null) {
                    // Keys without a configured merger use ParamMerger.DEFAULT. The merger
                    // receives the current value, which may be null, and the new one.
                    paramMerger = ParamMerger.DEFAULT;
                }
                LinkedHashMap linkedHashMap = this.params;
                linkedHashMap.put(key, paramMerger.merge((String) linkedHashMap.get(key), value));
            }
        }
    }
}
