// Library roles of unnamed.MultiRoleHandler: kinds 0 (androidx LocalBroadcastManager, at the end; the app uses LocalBroadcastManager itself), 1 (Material CircularRevealHelper), 2 (androidx.core FontRequest), 5 (ConstraintLayout ViewTransitionController), 6 (Media3 TTML subtitle), 7-12 and 14 with the generic constructors (Google Mobile Ads signal, ad-load and GASS client handlers, pings, interstitial swap), which no app code creates; moved out of the build unchanged.
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import androidx.constraintlayout.motion.widget.MotionLayout;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.client.zzu;
import com.google.android.gms.ads.internal.util.client.zzx;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.ads.internal.zzg;
import com.google.android.gms.ads.nonagon.signalgeneration.zzap;
import com.google.android.gms.ads.nonagon.signalgeneration.zzbc;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.ads.zzcfi;
import com.google.android.gms.internal.ads.zzfzl;
import com.google.android.gms.internal.ads.zzfzn;
import j$.util.DesugarCollections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;
    /**
     * Paints the content through the target first, then a full-size rectangle in the scrim paint
     * (skipped while its alpha is 0), then the optional drawable centred on the reveal centre.
     * When there is no reveal state or the radius holds the Float.MAX_VALUE sentinel, the content
     * is drawn as is.
     */
    public void drawOverlay(Canvas canvas) {
        ViewGroup vg = (ViewGroup) this.registry;
        boolean useOrigBg = (this.queue == null || ((RevealState) this.queue).radius == Float.MAX_VALUE);
        RevealTarget to = (RevealTarget) this.context;
        if (useOrigBg) {
            to.drawContent(canvas);
            Paint p = (Paint) this.filters;
            int a = Color.alpha(p.getColor());
            if (a != 0) {
                canvas.drawRect(0.0f, 0.0f, vg.getWidth(), vg.getHeight(), p);
            }
        } else {
            to.drawContent(canvas);
            Paint p = (Paint) this.filters;
            int a = Color.alpha(p.getColor());
            if (a != 0) {
                canvas.drawRect(0.0f, 0.0f, vg.getWidth(), vg.getHeight(), p);
            }
        }
        // The drawable is only placed relative to a reveal centre, so nothing more is drawn unless
        // both a drawable and a reveal state are set.
        Drawable d = (Drawable) this.holder;
        if (this.holder == null || this.queue == null) {
            return;
        }
        Rect r = d.getBounds();
        // Top-left corner that centres the drawable's bounds on the reveal centre. For example,
        // bounds of 40 by 20 around a centre of (100, 50) give a translation of (80, 40).
        float left = ((RevealState) this.queue).centerX - r.width() / 2.0f;
        float top = ((RevealState) this.queue).centerY - r.height() / 2.0f;
        canvas.translate(left, top);
        d.draw(canvas);
        // Undoes the translation so that later drawing on the same canvas is not offset.
        canvas.translate(-left, -top);
    }

    /**
     * Returns a new RevealState rather than the stored one, so the caller can change it without
     * altering this handler. The Float.MAX_VALUE "fully revealed" sentinel is swapped for the
     * actual distance from the centre to the farthest corner of the current view size. The result
     * is null when no reveal is set.
     */
    public RevealState getPosition() {
        if (this.queue == null) {
            return null;
        }
        // A copy, so rewriting the sentinel radius below leaves the stored state untouched.
        RevealState p = new RevealState((RevealState) this.queue);
        if (p.radius == Float.MAX_VALUE) {
            p.radius = Checks.farthestCornerDistance(p.centerX, p.centerY, ((ViewGroup) this.registry).getWidth(),
                    ((ViewGroup) this.registry).getHeight());
        }
        return p;
    }

    /**
     * True only when the target reports opaque content and the reveal is absent or already covers
     * the whole view (sentinel radius).
     */
    public boolean isAtDefaultPosition() {
        return ((RevealTarget) this.context).isContentOpaque()
                && (this.queue == null || ((RevealState) this.queue).radius == Float.MAX_VALUE);
    }

    /**
     * Invalidates so that drawOverlay runs again with the new drawable.
     */
    public void setDrawable(Drawable d) {
        this.holder = d;
        ((ViewGroup) this.registry).invalidate();
    }

    /**
     * Stores the reveal centre and radius in an owned RevealState. The first time, the argument is
     * copied; after that, the existing object is updated in place. The caller's object is never
     * kept. Passing null clears the reveal, so drawOverlay and isAtDefaultPosition treat the view
     * as fully shown.
     */
    public void setPosition(RevealState pos) {
        ViewGroup vg = (ViewGroup) this.registry;
        if (pos == null) {
            this.queue = null;
        } else {
            // Copies the argument instead of keeping it, so later changes the caller makes to pos
            // do not move the reveal.
            if (this.queue == null) {
                this.queue = new RevealState(pos);
            } else {
                RevealState cur = (RevealState) this.queue;
                cur.centerX = pos.centerX;
                cur.centerY = pos.centerY;
                cur.radius = pos.radius;
            }
            // Radius at which the circle first covers every corner, for the centre and the view's
            // current width and height.
            float breakEven = Checks.farthestCornerDistance(pos.centerX, pos.centerY, vg.getWidth(), vg.getHeight());
            // A radius within 0.0001 of covering the whole view is stored as the Float.MAX_VALUE
            // sentinel. For example, if the farthest corner is 223.6 away and pos.radius is
            // 223.59995, the sum reaches 223.6 and the sentinel is stored. Later reads of the
            // sentinel use the full-view path.
            if (pos.radius + 1.0E-4f >= breakEven) {
                ((RevealState) this.queue).radius = Float.MAX_VALUE;
            }
        }
        // Invalidated for both a set and a clear, so the next draw reflects the change.
        vg.invalidate();
    }

    /**
     * Sets the colour of the full-view scrim drawn in drawOverlay. An alpha of 0 turns the scrim
     * off completely, because drawOverlay skips the rectangle in that case.
     */
    public void setColor2(int color) {
        ((Paint) this.filters).setColor(color);
        ((ViewGroup) this.registry).invalidate();
    }

    /**
     * Kind 1 holds the reveal target as both the callback (context) and the view (registry). The
     * target must therefore be a View, and drawOverlay and setPosition treat it as a ViewGroup.
     */
    public MultiRoleHandler(RevealTarget te) {
        kind = 1;
        this.context = te;
        View v = (View) te;
        this.registry = (ViewGroup) v;
        // Without this flag a ViewGroup skips its own drawing pass, and the overlay would never be
        // painted.
        v.setWillNotDraw(false);
        new Path();
        new Paint(7);
        // The scrim paint starts anti-aliased and fully transparent, so no scrim appears until
        // setColor2 gives it a non-zero alpha.
        this.filters = new Paint(1);
        ((Paint) this.filters).setColor(0);
    }

    /**
     * Kind 2 stores the three strings and the nested certificate lists, plus a derived identifier
     * in holder. The constructor touches no other state.
     */
    public MultiRoleHandler(String loc, String version, String env, List<List<byte[]>> certList) {
        kind = 2;
        // Calling getClass() on loc, version and certList throws NullPointerException at once if
        // they are null. env is not checked, so a null env is stored as is.
        loc.getClass();
        this.context = loc;
        version.getClass();
        this.registry = version;
        this.filters = env;
        certList.getClass();
        this.queue = certList;
        // Identifier made by joining the three strings with dashes. For example, "a", "b" and "c"
        // give "a-b-c", and a null env gives "a-b-null".
        this.holder = loc + "-" + version + "-" + env;
    }

    /**
     * Reads one entry of the sorted event-time array built by the kind-6 constructor. An index
     * outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public long getValue(int idx) {
        long[] data = (long[]) this.queue;
        return data[idx];
    }

    /**
     * Number of distinct event times found by the kind-6 constructor. This is the valid index
     * range for getValue.
     */
    @Override
    public int size() {
        long[] arr = (long[]) this.queue;
        return arr.length;
    }

    /**
     * Only kind 2 has a custom text form. Every other kind falls back to Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 2: {
                List<List<byte[]>> certs = (List) this.queue;
                StringBuilder sb = new StringBuilder();
                sb.append("FontRequest {");
                sb.append("mProviderAuthority: " + this.context);
                sb.append(", mProviderPackage: " + this.registry);
                sb.append(", mQuery: " + this.filters);
                sb.append(", mCertificates:");
                // Each inner list appears as one bracketed group, and each byte array as one
                // quoted Base64 string. With two lists of one array each, the output reads " [ "…"
                // ] [ "…" ]".
                for (int i = 0; i < certs.size(); i++) {
                    sb.append(" [");
                    List<byte[]> entry = certs.get(i);
                    for (int j = 0; j < entry.size(); j++) {
                        sb.append(" \"");
                        byte[] ba = entry.get(j);
                        // Flag 0 is Base64.DEFAULT, which wraps long output and ends with a
                        // newline. The quoted text can therefore span lines.
                        sb.append(Base64.encodeToString(ba, 0));
                        sb.append("\"");
                    }
                    sb.append(" ]");
                }
                sb.append("}");
                int retryPolicy = 0;
                sb.append("mCertificatesArray: " + retryPolicy);
                return sb.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Kind 5 starts with two empty lists and keeps the layout as context. No method shown here
     * reads them.
     */
    public MultiRoleHandler(MotionLayout motionLayout) {
        kind = 5;
        this.queue = new ArrayList<>();
        this.holder = new ArrayList<>();
        this.context = motionLayout;
    }

    /**
     * Runs once the service connection is up. It sends one request built from the two strings in
     * registry and filters, then decodes the reply. The decoded response goes on the queue; if any
     * step after the service lookup fails, an empty response from buildEmptyResponse is queued
     * instead. Both paths end by disconnecting and quitting the handler thread that the kind-14
     * constructor started.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LinkedBlockingQueue<SignalResponse> queue = (LinkedBlockingQueue<SignalResponse>) this.queue;
        HandlerThread st = (HandlerThread) this.holder;
        GassService service = null;
        // If the service cannot be fetched, the method returns here without queuing a response,
        // disconnecting or quitting the thread.
        try {
            service = (GassService) ((GassServiceClient) this.context).getService();
        } catch (IllegalStateException | DeadObjectException e) {
        }
        if (null == service) return;
        try {
            // The leading 1 and the call code 1 below are fixed values for this request. The two
            // strings come from the kind-14 constructor's requestName and requestData.
            zzfzl request = new zzfzl(1, (String) this.registry, (String) this.filters);
            Parcel parcel = service.newRequestParcel();
            ParcelUtils.writeTyped(parcel, request);
            Parcel reply = service.call(parcel, 1);
            zzfzn response = (zzfzn) ParcelUtils.readTyped(reply, zzfzn.CREATOR);
            // The reply parcel is recycled as soon as the response has been read from it, before
            // any decoding. The decoding does not use the parcel.
            reply.recycle();
            // The response may still be in its serialized form
            try {
                if (response.i == null) {
                    byte[] bytes = response.j;
                    n94 emptyRegistry = n94.a;
                    int marker = ProtoRuntime.marker;
                    // Parses the stored bytes only when no parsed message exists yet. Clearing the
                    // bytes afterwards leaves the parsed form as the single copy, so the parse
                    // happens at most once for this response.
                    response.i = SignalResponse.parse(bytes, n94.b);
                    response.j = null;
                }
            } catch (fa4 | NullPointerException e2) {
                // Rewraps parse errors as an unchecked exception, so the outer catch turns them
                // into the empty-response path.
                throw new IllegalStateException(e2);
            }
            response.l();
            queue.put(response.i);
        } catch (Throwable thr) {
            try {
                queue.put(buildEmptyResponse());
            } catch (InterruptedException intex) {
            } finally {
                // In finally, so the disconnect and thread shutdown happen even when putting the
                // empty response is interrupted.
                zzb();
                st.quit();
            }
            return;
        }
        zzb();
        st.quit();
    }

    /**
     * Builds the placeholder response queued whenever a real one cannot be produced. Its only
     * field set here is the fixed status value.
     */
    public static SignalResponse buildEmptyResponse() {
        SignalResponseBuilder builder = SignalResponse.newBuilder();
        builder.setStatus(32768L);
        return (SignalResponse) builder.build();
    }

    /**
     * Kind 8 does nothing. Every other kind treats context as the service client and disconnects
     * it only while it is connected or connecting, so calling this after the client is already
     * down has no effect.
     */
    @Override
    public void zzb() {
        switch (this.kind) {
            case 8:
                break;

            default:
                GmsServiceClient client = (GassServiceClient) this.context;
                if (client != null && (client.isConnected() || client.isConnecting())) {
                    client.disconnect();
                }
        }
    }

    @Override
    public void zzc_3() {
    }

    /**
     * Queues an empty response so that whatever waits on the queue still gets a value after the
     * connection drops. An interrupt while putting is swallowed and nothing is queued.
     */
    @Override
    public void onConnectionSuspended(int reason) {
        try {
            ((LinkedBlockingQueue<SignalResponse>) this.queue).put(buildEmptyResponse());
        } catch (InterruptedException e) {
        }
    }

    /**
     * Same as a suspension: a failed connection still yields one empty response on the queue,
     * unless the put is interrupted.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        try {
            ((LinkedBlockingQueue<SignalResponse>) this.queue).put(buildEmptyResponse());
        } catch (InterruptedException e) {}
    }

    /**
     * Kind 14 creates its own handler thread and a service client driven by that thread's looper.
     * It passes this object as both the connection callbacks and the failure listener, then starts
     * connecting. Results arrive on the queue through onConnected, onConnectionSuspended or
     * onConnectionFailed.
     */
    public MultiRoleHandler(Context context, String requestName, String requestData) {
        kind = 14;
        registry = requestName;
        filters = requestData;
        // The thread must be started before getLooper is asked for its looper. This thread is
        // later quit by onConnected.
        final HandlerThread st = new HandlerThread("GassClient");
        holder = st;
        st.start();
        GmsServiceClient client = new GassServiceClient(context, st.getLooper(), this, this, 9200000);
        this.context = client;
        // The queue is created before connecting, because any of the three callbacks may put a
        // response into it as soon as the connection attempt starts.
        queue = new LinkedBlockingQueue<SignalResponse>();
        client.checkAvailabilityAndConnect();
    }

    /**
     * Kind 7 keeps the application context, the two value suppliers and the worker. holder is left
     * null.
     */
    public MultiRoleHandler(Context appContext, ValueSupplier primary, ValueSupplier secondary, SignalBinder worker) {
        kind = 7;

        // Store app context
        this.context = appContext.getApplicationContext() != null
            ? appContext.getApplicationContext()
            : appContext;

        // primary goes into filters and secondary into registry, so in this kind the order is the
        // reverse of the argument order.
        filters = primary;
        registry = secondary;

        queue = worker;
        holder = null;
    }

    // The boolean only selects this argument order.
    public MultiRoleHandler(Object context, Object registry, Object queue, Object registry1, Object queue1, int kind, boolean f) {
        // Assigns the five objects to the five shared fields in argument order: context, registry,
        // filters, queue, then holder.
        this.kind = kind;
        this.context = context;
        this.registry = registry;
        this.filters = queue;
        this.queue = registry1;
        this.holder = queue1;
    }

    /**
     * Same fields as the other generic constructor, but the first argument goes to holder and the
     * rest shift forward by one. Callers must match the argument order to the constructor they
     * pick.
     */
    public MultiRoleHandler(Object a, Object b, Object c, Object d, Object e, int kind) {
        this.kind = kind;
        this.context = b;
        this.registry = c;
        this.filters = d;
        this.queue = e;
        this.holder = a;
    }

    /**
     * Kind 6 keeps the subtitle tree, region and image maps, and an unmodifiable view of the
     * styles. It also builds the sorted array of event times that getValue and size serve.
     */
    public MultiRoleHandler(SubtitleNode root, HashMap styles, HashMap regions, HashMap images) {
        kind = 6;
        this.context = root;
        this.registry = regions;
        this.filters = images;
        // The view still reflects later changes made through the original styles map. Only writes
        // through holder are blocked.
        this.holder = DesugarCollections.unmodifiableMap(styles);
        // A TreeSet both sorts the times and removes duplicates. For example, collected times
        // 2000, 0, 1000 and 2000 become 0, 1000, 2000.
        TreeSet set = new TreeSet<>();
        int index = 0;
        root.collectEventTimes(set, false);
        // Sized from the set, so the loop below fills every slot exactly once, in ascending order.
        long[] keys = new long[set.size()];
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            keys[index] = (Long) iterator.next();
            index++;
        }
        this.queue = keys;
    }

    /**
     * Handles a successful result by kind. Kind 9 finishes a loaded ad; 10, 11 and 12 are sent to
     * the private loaded handlers; every other kind treats the result as a generated signal for
     * the query-info callback.
     */
    @Override
    public void onSignalResult(Object o) {
        switch (this.kind) {
            case 9: {
                NativeAdLoader loader = (NativeAdLoader) this.holder;
                LoadedAd ad = (LoadedAd) o;
                // Holds the loader's lock, so listener wiring, delivery and reporting for one ad
                // do not interleave with other work locked on the same loader.
                synchronized (loader) {
                    if (ad != null) {
                        ad.prepare();
                    }
                    // The loader's primary listener is attached to the ad's listener registry
                    // before onAdLoaded hands the ad out, so events from the delivered ad already
                    // reach it.
                    ListenerHolder listeners = ad.events.listeners;
                    FullScreenListener listener = (FullScreenListener) ((ListenerBundle) loader.listenerBundle).primary;
                    ((ListenerRegistry) listeners.target).primaryListener = listener;
                    ((NativeAdLoadListener) this.context).onAdLoaded(ad);
                    ((ExecutorSource) loader.executorSource).getExecutor().execute(new NativeLoadedTask(this, 1));
                    BatchReport batchReport;
                    // With batch reporting on and a batch present, the outcome is added to the
                    // batch and submitted. Otherwise the same builder is filled with request and
                    // response data and sent straight through the loader's reporter. Exactly one
                    // of the two routes reports the outcome.
                    if ((Boolean) ReportingFlags.BATCH_REPORTING.get() && (batchReport = (BatchReport) this.registry) != null) {
                        batchReport.setRequest(ad.request.data);
                        batchReport.setResponse(ad.response.info);
                        SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                        builder.zzd(true);
                        batchReport.addEvent(builder);
                        batchReport.submit();
                    } else {
                        EventReporter reporter = (EventReporter) loader.reporter;
                        SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                        builder.setRequest(ad.request.data);
                        builder.zzi(ad.response.info);
                        builder.zzd(true);
                        reporter.send(builder.zzm());
                    }
                }
                return;
            }
            case 10:
                handleInterstitialLoaded(o);
                return;
            case 11:
                handleRewardedLoaded(o);
                return;
            case 12:
                handleAppOpenLoaded(o);
                return;
            // Signal generation result. It checks the query-info flag, validates the request JSON
            // and its request_id, adds optional extras, and then hands the data to the callback.
            // The builder is marked successful or failed accordingly.
            default: {
                QueryInfoCallback callback = (QueryInfoCallback) this.filters;
                SignalBuilderInterface builder = (SignalBuilderInterface) this.queue;
                ResultFuture future = (ResultFuture) this.context;
                zzap generator = (zzap) this.holder;
                AtomicBoolean generated = generator.I;
                zzbc result = (zzbc) o;
                BatchReport batchReport = zzap.j1(future, (zzcfi) this.registry);
                // The generator's flag is set before the enabled check, so it is set even when
                // generation turns out to be disabled.
                generated.set(true);
                // When generation is disabled, the callback gets an error message and the method
                // returns before the try below. This path therefore reports on its own instead of
                // through the finally block.
                if (!(Boolean) zzba.zzc().a(Flags.QUERY_INFO_ENABLED)) {
                    if (callback != null) {
                        try {
                            callback.zza("QueryInfo generation has been disabled.");
                        } catch (RemoteException e) {
                            zzo.zzf("QueryInfo generation has been disabled.".concat(e.toString()));
                        }
                    }
                    if ((Boolean) ReportingFlags.SIGNAL_REPORTING.get() && batchReport != null) {
                        builder.zzk("QueryInfo generation has been disabled.");
                        builder.zzd(false);
                        batchReport.addEvent(builder);
                        batchReport.submit();
                    }
                    return;
                }
                // The finally block also runs on the early returns for a bad JSON string and an
                // empty request_id. Those failures are therefore still added to the batch report
                // when signal reporting is on.
                try {
                    if (result != null) {
                        JSONObject request;
                        try {
                            // result.zzb must be a JSON object string. A parse failure is reported
                            // to the callback, recorded on the builder and returned, and the
                            // finally block still submits the report.
                            request = new JSONObject(result.zzb);
                        } catch (JSONException e) {
                            zzo.zzi("Failed to create JSON object from the request string.");
                            if (callback != null) {
                                callback.zza("Internal error for request JSON: " + e.toString());
                            }
                            builder.setThrowable(e);
                            builder.zzd(false);
                            zzt.zzh().f("SignalGeneratorImpl.generateSignals.onSuccess", e);
                            return;
                        }
                        // A missing or empty request_id both fail, because optString returns the
                        // given default "" when the key is absent.
                        if (TextUtils.isEmpty(request.optString("request_id", ""))) {
                            zzo.zzi("The request ID is empty in request JSON.");
                            if (callback != null) {
                                callback.zza("Internal error: request ID is empty in request JSON.");
                            }
                            builder.zzk("Request ID empty");
                            builder.zzd(false);
                            return;
                        }
                        Bundle extras = result.zzd;
                        boolean addCounter = generator.w;
                        String versionKey = generator.x;
                        String counterKey = generator.y;
                        // A counter is added only when the flag is on and the bundle has no int
                        // under counterKey yet, with -1 marking "absent". An existing value is
                        // never overwritten.
                        if (addCounter && extras != null && extras.getInt(counterKey, -1) == -1) {
                            extras.putInt(counterKey, generator.z.get());
                        }
                        if (generator.v && extras != null && TextUtils.isEmpty(extras.getString(versionKey))) {
                            // The version string is computed once and cached on the generator in
                            // B. Later results reuse it as long as it stays non-empty.
                            if (TextUtils.isEmpty(generator.B)) {
                                generator.B = zzt.zzc().zze(generator.i, generator.A.afmaVersion);
                            }
                            extras.putString(versionKey, generator.B);
                        }
                        if (callback != null) {
                            callback.deliverQueryInfo(result.zza, extras, result.zzb);
                        }
                        builder.zzd(true);
                    } else {
                        if (callback != null) {
                            callback.deliverQueryInfo(null, null, null);
                        }
                        builder.zzd(true);
                    }
                } catch (RemoteException e) {
                    builder.setThrowable(e);
                    builder.zzd(false);
                    zzo.zzg("", e);
                    zzt.zzh().f("SignalGeneratorImpl.generateSignals.onSuccess", e);
                } finally {
                    if ((Boolean) ReportingFlags.SIGNAL_REPORTING.get() && batchReport != null) {
                        batchReport.addEvent(builder);
                        batchReport.submit();
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles a failure by kind. Kind 9 is native ads; 10 is inline below; 11 and 12 go to the
     * private failure handlers; every other kind reports a signal-generation error to the
     * query-info callback.
     */
    @Override
    public void onFailure(Throwable e) {
        switch (this.kind) {
            case 9: {
                SignalBuilderInterface signalBuilderInterface = (SignalBuilderInterface) this.filters;
                if ((Boolean) zzba.zzc().a(Flags.LOG_AD_LOAD_FAILURES)) {
                    zze.zzb("Native ad failed to load", e);
                }
                NativeAdComponent component = (NativeAdComponent) this.queue;
                com.google.android.gms.ads.internal.client.zze error =
                        AdErrors.toAdError(e, ((AdRequestParams) component.requestParamsProvider.zzb()).errorContext);
                ((AdListenerDispatcher) component.listenerProvider.zzb()).onAdFailedToLoad(error);
                NativeAdLoader loader = (NativeAdLoader) this.holder;
                ((ExecutorSource) loader.executorSource).getExecutor().execute(new ServiceConnectedCallback(this, 10, error));
                // Records the error code with the throwable under the loader name before the
                // load-state listener is told about the failure.
                ErrorReporter.report(error.zza, e, "NativeAdLoader.onFailure");
                ((NativeAdLoadListener) this.context).zza_3();
                // When batch reporting is on and a batch exists, the error goes into the batch and
                // the method returns. Otherwise it falls through to the direct reporter below, so
                // exactly one route reports.
                if ((Boolean) ReportingFlags.BATCH_REPORTING.get()) {
                    BatchReport batchReport = (BatchReport) this.registry;
                    if (batchReport != null) {
                        batchReport.setError(error);
                        signalBuilderInterface.setThrowable(e);
                        signalBuilderInterface.zzd(false);
                        batchReport.addEvent(signalBuilderInterface);
                        batchReport.submit();
                        return;
                    }
                }
                EventReporter reporter = (EventReporter) loader.reporter;
                signalBuilderInterface.setError(error);
                signalBuilderInterface.setThrowable(e);
                signalBuilderInterface.zzd(false);
                reporter.send(signalBuilderInterface.zzm());
                return;
            }
            case 10: {
                if ((Boolean) zzba.zzc().a(Flags.LOG_AD_LOAD_FAILURES)) {
                    zze.zzb("App open ad failed to load", e);
                }
                AppOpenAdLoader loader = (AppOpenAdLoader) this.holder;
                // The error context comes from the preloaded component when there is one.
                // Otherwise the error is built with a null context.
                PreloadedAppOpenAd preloaded = (PreloadedAppOpenAd) loader.preloadedAd.zzd();
                com.google.android.gms.ads.internal.client.zze error;
                if (preloaded == null) {
                    error = AdErrors.toAdError(e, null);
                } else {
                    error = AdErrors.toAdError(e, ((AppOpenAdComponent) preloaded).zza().errorContext);
                }
                synchronized (loader) {
                    // Clearing the pending request under the loader's lock lets the loader start a
                    // new request after this failure.
                    loader.pendingRequest = null;
                    // With a preloaded component, its own listener dispatcher gets the failure.
                    // Without one, the loader's ad listener is told, and a new component is built
                    // from the request only so that its failure tracker can be notified.
                    if (preloaded != null) {
                        ((AdListenerDispatcher) ((AppOpenAdComponent) preloaded).listenerProvider.zzb()).onAdFailedToLoad(error);
                        if ((Boolean) zzba.zzc().a(Flags.APP_OPEN_LISTENER_EVENTS)) {
                            loader.executor.execute(new ServiceConnectedCallback(this, 11, error));
                        }
                    } else {
                        loader.adListener.onAdFailedToLoad(error);
                        loader.buildComponent((AppOpenAdRequest) this.queue).create().zza().failureTracker.zzo();
                    }
                    ErrorReporter.report(error.zza, e, "AppOpenAdLoader.onFailure");
                    ((AdLoadStateListener) this.context).zza_3();
                    BatchReport batchReport;
                    if ((Boolean) ReportingFlags.BATCH_REPORTING.get() && (batchReport = (BatchReport) this.registry) != null) {
                        batchReport.setError(error);
                        SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                        builder.setThrowable(e);
                        builder.zzd(false);
                        batchReport.addEvent(builder);
                        batchReport.submit();
                    } else {
                        EventReporter reporter = loader.reporter;
                        SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                        builder.setError(error);
                        builder.setThrowable(e);
                        builder.zzd(false);
                        reporter.send(builder.zzm());
                    }
                }
                return;
            }
            case 11:
                handleInterstitialFailure(e);
                return;
            case 12:
                handleRewardedFailure(e);
                return;
            // The message is read before reporting, so the text the callback receives is the
            // throwable's own message.
            default: {
                String message = e.getMessage();
                // With the flag on the error is logged through g, otherwise through f. Exactly one
                // of the two runs.
                if ((Boolean) zzba.zzc().a(Flags.SIGNAL_ERROR_SAMPLING)) {
                    zzt.zzh().g("SignalGeneratorImpl.generateSignals", e);
                } else {
                    zzt.zzh().f("SignalGeneratorImpl.generateSignals", e);
                }
                BatchReport batchReport = zzap.j1((ResultFuture) this.context, (zzcfi) this.registry);
                if ((Boolean) ReportingFlags.SIGNAL_REPORTING.get() && batchReport != null) {
                    SignalBuilderInterface builder = (SignalBuilderInterface) this.queue;
                    builder.setThrowable(e);
                    builder.zzd(false);
                    batchReport.addEvent(builder);
                    batchReport.submit();
                }
                QueryInfoCallback callback = (QueryInfoCallback) this.filters;
                if (callback != null) {
                    try {
                        // Only this exact message reaches the callback unchanged. Every other
                        // message is prefixed, so "timeout" becomes "Internal error. timeout" and
                        // a null message becomes "Internal error. null".
                        if (!"Unknown format is no longer supported.".equals(message)) {
                            message = "Internal error. " + message;
                        }
                        callback.zza(message);
                    } catch (RemoteException e2) {
                        zzo.zzg("", e2);
                    }
                }
                return;
            }
        }
    }

    /**
     * Kind 12 loaded result. Under the loader's lock it attaches the loader's listener as the
     * secondary listener on the ad, delivers the ad, queues a task for the listener, signals a
     * metadata change, and reports success.
     */
    private void handleAppOpenLoaded(Object o) {
        RewardedAdLoader loader = (RewardedAdLoader) this.holder;
        LoadedAd ad = (LoadedRewardedAd) o;
        synchronized (loader) {
            if (ad != null) {
                ad.prepare();
            }
            // Attached before onAdLoaded so the delivered ad already reports to this listener.
            ListenerHolder listeners = ad.events.listeners;
            RewardedListener listener = loader.adListener;
            ((ListenerRegistry) listeners.target).secondaryListener = listener;
            ((AdLoadStateListener) this.context).onAdLoaded(ad);
            // The task runs on the loader's executor, while onAdMetadataChanged on the next line
            // is called directly on the current thread.
            loader.executor.execute(new ConnectionTask(19, loader.adListener));
            loader.adListener.onAdMetadataChanged();
            BatchReport batchReport;
            if ((Boolean) ReportingFlags.BATCH_REPORTING.get() && (batchReport = (BatchReport) this.registry) != null) {
                batchReport.setRequest(ad.request.data);
                batchReport.setResponse(ad.response.info);
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.zzd(true);
                batchReport.addEvent(builder);
                batchReport.submit();
            } else {
                EventReporter reporter = loader.reporter;
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.setRequest(ad.request.data);
                builder.zzi(ad.response.info);
                builder.zzd(true);
                reporter.send(builder.zzm());
            }
        }
    }

    /**
     * Kind 10 loaded result. It clears the pending request, attaches the loader's listener only
     * when the listener-events flag is on, delivers the ad and reports success, all under the
     * loader's lock.
     */
    private void handleInterstitialLoaded(Object obj) {
        AppOpenAdLoader loader = (AppOpenAdLoader) this.holder;
        LoadedAd ad = (LoadedAd) obj;
        synchronized (loader) {
            if (ad != null) {
                ad.prepare();
            }
            // Clearing the pending request before delivery lets a new load begin as soon as this
            // one is handed out.
            loader.pendingRequest = null;
            if ((Boolean) zzba.zzc().a(Flags.APP_OPEN_LISTENER_EVENTS)) {
                ListenerHolder listeners = ad.events.listeners;
                AppOpenListener listener = loader.adListener;
                ((ListenerRegistry) listeners.target).appOpenListener = listener;
            }
            ((AdLoadStateListener) this.context).onAdLoaded(ad);
            BatchReport batchReport;
            if ((Boolean) ReportingFlags.BATCH_REPORTING.get() && (batchReport = (BatchReport) this.registry) != null) {
                batchReport.setRequest(ad.request.data);
                batchReport.setResponse(ad.response.info);
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.zzd(true);
                batchReport.addEvent(builder);
                batchReport.submit();
            } else {
                EventReporter reporter = loader.reporter;
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.setRequest(ad.request.data);
                builder.zzi(ad.response.info);
                builder.zzd(true);
                reporter.send(builder.zzm());
            }
        }
    }

    /**
     * Kind 11 failure. The error context comes from the component in queue, and listeners are told
     * under the loader's lock. When the listener-events flag is on, two follow-up tasks also run
     * on the loader's executor. The outcome is then reported.
     */
    private void handleInterstitialFailure(Throwable e) {
        if ((Boolean) zzba.zzc().a(Flags.LOG_AD_LOAD_FAILURES)) {
            zze.zzb("Interstitial ad failed to load", e);
        }
        InterstitialAdComponent component = (InterstitialAdComponent) this.queue;
        com.google.android.gms.ads.internal.client.zze error =
                AdErrors.toAdError(e, ((AdRequestParams) component.requestParamsProvider.zzb()).errorContext);
        InterstitialAdLoader loader = (InterstitialAdLoader) this.holder;
        synchronized (loader) {
            loader.pendingRequest = null;
            ((AdListenerDispatcher) component.listenerProvider.zzb()).onAdFailedToLoad(error);
            // The two tasks differ only by their last argument. Both are queued in order 0 then 1
            // on the same executor.
            if ((Boolean) zzba.zzc().a(Flags.INTERSTITIAL_LISTENER_EVENTS)) {
                loader.executor.execute(new InterstitialFailureTask(this, error, 0));
                loader.executor.execute(new InterstitialFailureTask(this, error, 1));
            }
            ErrorReporter.report(error.zza, e, "InterstitialAdLoader.onFailure");
            ((AdLoadStateListener) this.context).zza_3();
            BatchReport batchReport;
            if ((Boolean) ReportingFlags.BATCH_REPORTING.get() && (batchReport = (BatchReport) this.registry) != null) {
                batchReport.setError(error);
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.setThrowable(e);
                builder.zzd(false);
                batchReport.addEvent(builder);
                batchReport.submit();
            } else {
                EventReporter reporter = loader.reporter;
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.setError(error);
                builder.setThrowable(e);
                builder.zzd(false);
                reporter.send(builder.zzm());
            }
        }
    }

    /**
     * Kind 12 failure. It takes the same preloaded versus no-preloaded split as kind 10, but
     * always queues the follow-up task when a preloaded component exists, with no flag check.
     */
    private void handleRewardedFailure(Throwable e) {
        if ((Boolean) zzba.zzc().a(Flags.LOG_AD_LOAD_FAILURES)) {
            zze.zzb("Rewarded ad failed to load", e);
        }
        RewardedAdLoader loader = (RewardedAdLoader) this.holder;
        PreloadedRewardedAd preloaded = (PreloadedRewardedAd) loader.preloadedAd.zzd();
        com.google.android.gms.ads.internal.client.zze error;
        if (preloaded == null) {
            error = AdErrors.toAdError(e, null);
        } else {
            error = AdErrors.toAdError(e, ((RewardedAdComponent) preloaded).zza().errorContext);
        }
        synchronized (loader) {
            if (preloaded != null) {
                ((AdListenerDispatcher) ((RewardedAdComponent) preloaded).listenerProvider.zzb()).onAdFailedToLoad(error);
                // Queued on the executor, so this follow-up runs after the dispatcher call above
                // has returned.
                loader.executor.execute(new ServiceConnectedCallback(this, 13, error));
            } else {
                loader.adListener.onAdFailedToLoad(error);
                loader.buildComponent((RewardedAdRequest) this.queue).create().zza().failureTracker.zzo();
            }
            ErrorReporter.report(error.zza, e, "RewardedAdLoader.onFailure");
            ((AdLoadStateListener) this.context).zza_3();
            BatchReport batchReport;
            if ((Boolean) ReportingFlags.BATCH_REPORTING.get() && (batchReport = (BatchReport) this.registry) != null) {
                batchReport.setError(error);
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.setThrowable(e);
                builder.zzd(false);
                batchReport.addEvent(builder);
                batchReport.submit();
            } else {
                EventReporter reporter = loader.reporter;
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.setError(error);
                builder.setThrowable(e);
                builder.zzd(false);
                reporter.send(builder.zzm());
            }
        }
    }

    /**
     * Kind 11 loaded result. It clears the pending request and, when the listener-events flag is
     * on, copies both loader listeners onto the ad before delivery. After delivery it queues two
     * tasks under the same flag, then reports success.
     */
    private void handleRewardedLoaded(Object obj) {
        InterstitialAdLoader loader = (InterstitialAdLoader) this.holder;
        LoadedAd ad = (LoadedInterstitialAd) obj;
        synchronized (loader) {
            if (ad != null) {
                ad.prepare();
            }
            loader.pendingRequest = null;
            if ((Boolean) zzba.zzc().a(Flags.INTERSTITIAL_LISTENER_EVENTS)) {
                ListenerHolder listeners = ad.events.listeners;
                FullScreenListener listener = loader.primaryListener;
                ListenerRegistry registry = (ListenerRegistry) listeners.target;
                registry.primaryListener = listener;
                registry.secondaryListener = loader.secondaryListener;
            }
            ((AdLoadStateListener) this.context).onAdLoaded(ad);
            // The flag is checked again after delivery. The two tasks are queued with argument 1
            // first, then 0.
            if ((Boolean) zzba.zzc().a(Flags.INTERSTITIAL_LISTENER_EVENTS)) {
                loader.executor.execute(new InterstitialLoadedTask(this, 1));
                loader.executor.execute(new InterstitialLoadedTask(this, 0));
            }
            BatchReport batchReport;
            if ((Boolean) ReportingFlags.BATCH_REPORTING.get() && (batchReport = (BatchReport) this.registry) != null) {
                batchReport.setRequest(ad.request.data);
                batchReport.setResponse(ad.response.info);
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.zzd(true);
                batchReport.addEvent(builder);
                batchReport.submit();
            } else {
                EventReporter reporter = loader.reporter;
                SignalBuilderInterface builder = (SignalBuilderInterface) this.filters;
                builder.setRequest(ad.request.data);
                builder.zzi(ad.response.info);
                builder.zzd(true);
                reporter.send(builder.zzm());
            }
        }
    }

    private void noOp() {}

    /**
     * Sends one ping attempt, either now or after delayMs milliseconds. Once attempt goes above
     * the limit from settings.zza(), the method no longer sends. It buffers the ping when a buffer
     * exists and settings.zzd() allows it, and otherwise returns a retriable failure.
     */
    public ResultFuture sendPing(int attempt, String url, long delayMs) {
        zzx settings = (zzx) this.context;
        if (attempt > settings.zza()) {
            PingBuffer buffer = (PingBuffer) this.queue;
            // A buffered ping records the current time and the original url, not the rewritten
            // one, and the caller gets BUFFERED at once.
            if (buffer != null && settings.zzd()) {
                long now = System.currentTimeMillis();
                BufferedPing ping = new BufferedPing(now, "", url, 2);
                TaskQueue store = buffer.store;
                store.enqueue(new StoreTask(store, ping, 22, false));
                return FutureUtils.immediate(com.google.android.gms.ads.internal.util.client.zzt.BUFFERED);
            }
            return FutureUtils.immediate(com.google.android.gms.ads.internal.util.client.zzt.RETRIABLE_FAILURE);
        }
        String target = url;
        // When the flag is on, the attempt number becomes the first query parameter and the old
        // query follows it. For example, "p?a=1" on attempt 2 becomes "p?pa=2&a=1".
        if ((Boolean) zzba.zzc().a(Flags.PING_ATTEMPT_PARAM)) {
            // Put the attempt number first and keep the original query after it
            Uri uri = Uri.parse(url);
            String encodedQuery = uri.getEncodedQuery();
            Uri.Builder builder = uri.buildUpon().clearQuery();
            builder.appendQueryParameter("pa", Integer.toString(attempt));
            String base = String.valueOf(builder.build());
            // Only a capacity hint for the builder: the base, one for the "&", plus the length of
            // the old query's text.
            int length = base.length() + 1 + String.valueOf(encodedQuery).length();
            target = StringUtil.join(new StringBuilder(length), base, "&", encodedQuery);
        }
        // The handler keeps the attempt, delay and untouched url, so any follow-up attempt starts
        // again from the original address rather than one that already has "pa" in it.
        PingResultHandler handler = new PingResultHandler(this, attempt, delayMs, url);
        ScheduledExecutorWrapper executor = (ScheduledExecutorWrapper) this.filters;
        // A zero delay submits the task at once. Any other delay schedules it on the wrapped
        // scheduler and wraps the ScheduledFuture, so both branches return a future transformed by
        // the same handler.
        if (delayMs == 0L) {
            return FutureUtils.transform(executor.submit(new PingTask(this, target, 1)), handler, executor);
        }
        PingTask pingTask = new PingTask(this, target, 0);
        ScheduledTask task = new ScheduledTask(pingTask);
        ScheduledFuture future = executor.scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        return FutureUtils.transform(new ScheduledFutureWrapper(task, future), handler, executor);
    }

    /**
     * Sends the request through the client in registry. A header map is passed only when the
     * signals flag is on, a signal source exists, and the url passes one of the two url checks; in
     * every other case the headers argument is null.
     */
    public com.google.android.gms.ads.internal.util.client.zzt sendPingRequest(String url) {
        zzu client = (zzu) this.registry;
        boolean attachSignals = (Boolean) zzba.zzc().a(Flags.PING_SIGNALS);
        String signals = null;
        if (attachSignals) {
            SignalSource source = (SignalSource) this.holder;
            if (source != null && (zzt.zzc().zzh(url) || zzt.zzc().zzi(url))) {
                SignalMessage message = source.signals;
                if (message != null) {
                    // Flag 10 is Base64.URL_SAFE with NO_WRAP, so the header value is one line
                    // with no '+' or '/'.
                    signals = Base64.encodeToString(message.serialize(), 10);
                }
                HashMap headers = new HashMap<>();
                // If the source has no signal message, an empty map, not null, is still passed for
                // a matching url.
                if (signals != null) {
                    headers.put((String) zzba.zzc().a(Flags.PING_SIGNALS_KEY), signals);
                }
                return client.zzc(url, headers);
            }
        }
        return client.zzc(url, null);
    }

    /**
     * Entry point for a first attempt with no delay. A null url always fails permanently; an empty
     * url fails permanently only when the skip flag is on.
     */
    public ResultFuture ping(String url) {
        if (url != null) {
            if (!(Boolean) zzba.zzc().a(Flags.SKIP_EMPTY_PINGS) || !url.isEmpty()) {
                try {
                    return sendPing(1, url, 0L);
                } catch (RejectedExecutionException | NullPointerException e) {
                    return FutureUtils.immediate(com.google.android.gms.ads.internal.util.client.zzt.PERMANENT_FAILURE);
                }
            }
        }
        return FutureUtils.immediate(com.google.android.gms.ads.internal.util.client.zzt.PERMANENT_FAILURE);
    }


    /**
     * Builds a new interstitial subcomponent from the manager's component with fresh listener
     * wrappers. It stores a swap task for it in the pending slot under the slot's lock, then
     * delivers a newly created ad to the callback.
     */
    @Override
    public void zza(View view) {
        PendingAdSlot slot = (PendingAdSlot) this.queue;
        AdManager manager = (AdManager) ((AdManagerHolder) this.holder).manager;
        AdEventListener eventListener = (AdEventListener) this.registry;
        AdClickListener clickListener = (AdClickListener) this.filters;
        AdCallback callback = (AdCallback) this.context;
        ListenerAdapter adapter = new ListenerAdapter(new ListenerForwarder(manager, 6, clickListener), null, 1);
        ListenerBundle bundle = new ListenerBundle(eventListener, clickListener, null);
        InterstitialAdComponent component = (InterstitialAdComponent) manager.component;
        InterstitialSubcomponent subcomponent =
                new InterstitialSubcomponent(component.parentComponent, component.moduleConfig, bundle, adapter);
        AdSwapTask task = new AdSwapTask(manager, 8, subcomponent);
        // The slot's own lock guards the write so that other code locking the same slot sees a
        // complete task.
        synchronized (slot) {
            slot.current = task;
        }
        // The ad is created after the swap task is stored, so the slot already points at the new
        // subcomponent when the callback runs.
        callback.deliver(subcomponent.createAd());
    }

    /**
     * Builds the cues shown at positionMs. First come image cues whose Base64 image data is found,
     * then one text cue per region key from the tree, with its text cleaned of removable spans and
     * extra whitespace. Each region's layout values are copied onto its cue.
     */
    @Override
    public ArrayList buildSubtitleBoxes(long positionMs) {
        Map bitmapInfos = (Map) this.holder;
        HashMap regions = (HashMap) this.registry;
        HashMap bitmapData = (HashMap) this.filters;
        SubtitleNode payload = (SubtitleNode) this.context;
        ArrayList cues = new ArrayList();
        // Image cues are collected into a plain list, while text is grouped by region key in a
        // TreeMap, which fixes the order of the text cues.
        payload.collectImageCues(positionMs, payload.id, cues);
        TreeMap cnts = new TreeMap();
        payload.collectTextCues(positionMs, false, payload.id, cnts);
        // Styles are applied to the collected text before the cleanup below, so the span removal
        // sees the styled text.
        payload.applyStyles(positionMs, bitmapInfos, regions, payload.id, cnts);

        ArrayList list = new ArrayList();
        for (int c = 0; c < cues.size(); c++) {
            Pair imgId = (Pair) cues.get(c);
            String b64 = (String) bitmapData.get(imgId.second);
            if (b64 != null) {
                // Image data is stored as Base64 text and decoded into a Bitmap here. An image id
                // missing from the map is skipped without a cue.
                byte[] raw = Base64.decode(b64, Base64.DEFAULT);
                Bitmap curBitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                SubtitleRegion info = (SubtitleRegion) regions.get(imgId.first);
                // A region id that is not in the regions map throws NullPointerException here
                // instead of yielding a cue with no layout.
                info.getClass();
                float h = info.position;
                float w = info.line;
                int y = info.lineAnchor;
                // The negative largest float and Integer.MIN_VALUE are the unset markers used by
                // Media3 cues, so those attributes stay unset on image cues.
                list.add(new SubtitleCue(null, null, null, curBitmap, w, 0, y, h, 0, Integer.MIN_VALUE, -3.4028235E38f,
                        info.width, info.height, info.verticalType, 0.0f, 0));
            }
        }
        Set<Map.Entry<Object, SubtitleCueBuilder>> entrySet = cnts.entrySet();
        for (Map.Entry<Object, SubtitleCueBuilder> entry : entrySet) {
            SubtitleRegion data = (SubtitleRegion) regions.get(entry.getKey());
            data.getClass();
            SubtitleCueBuilder cueBuilder = entry.getValue();
            CharSequence txt = cueBuilder.text;
            txt.getClass();
            SpannableStringBuilder builder = (SpannableStringBuilder) txt;
            // Each removable span is deleted with the text it covers. Start and end are read fresh
            // for every span, because each deletion shifts the text after it.
            Object[] spans = builder.getSpans(0, builder.length(), RemovableSpan.class);
            for (int i = 0; i < spans.length; ++i) {
                RemovableSpan curObj = (RemovableSpan) spans[i];
                int start = builder.getSpanStart(curObj);
                int end = builder.getSpanEnd(curObj);
                builder.replace(start, end, "");
            }
            // The cleanup steps run in a fixed order. For example, " hi \n there\n" becomes
            // "hi\nthere": first runs of spaces shrink to one, then a leading space goes, then
            // spaces after and before line breaks, and last a trailing newline.
            int j = 0;
            // collapse runs of spaces
            while (j < builder.length()) {
                int i = j + 1;
                if (builder.charAt(j) == ' ') {
                    int i2 = i;
                    while (i2 < builder.length() && builder.charAt(i2) == ' ') {
                        ++i2;
                    }
                    // For a run starting at j, everything after its first space is deleted. For
                    // example, "a   b" with j = 1 finds i2 = 4 and deletes 2 characters, leaving
                    // "a b".
                    if (i2 - i > 0) {
                        builder.delete(j, j + (i2 - i));
                    }
                }
                // Moves past the single space that remains. Because of this pass, every later step
                // only has single spaces to remove.
                j = i;
            }
            if (builder.length() > 0 && builder.charAt(0) == ' ') {
                builder.delete(0, 0 + 1);
            }
            // drop spaces after line breaks
            int k = 0;
            // Deleting a space after a line break shifts the next character into place i, and the
            // loop then moves on. That is enough only because runs of spaces were collapsed above.
            while (k < builder.length() - 1) {
                int i = k + 1;
                if (builder.charAt(k) == '\n' && builder.charAt(i) == ' ') {
                    builder.delete(i, i + 1);
                }
                k = i;
            }
            // Removes one trailing space. After the collapse step, at most one can remain.
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ' ') {
                builder.delete(builder.length() - 1, builder.length());
            }
            int m = 0;
            while (m < builder.length() - 1) {
                int i = m + 1;
                if (builder.charAt(m) == ' ' && builder.charAt(i) == '\n') {
                    builder.delete(m, m + 1);
                }
                m = i;
            }
            // Only one trailing newline is removed. Any newlines before it stay.
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
                builder.delete(builder.length() - 1, builder.length());
            }
            // Copies the region's line, position, text size, size and vertical values onto the
            // builder just before build, so they override whatever the tree set.
            float xx = data.line;
            int align = data.lineType;
            cueBuilder.line = xx;
            cueBuilder.lineType = align;
            int at = data.lineAnchor;
            cueBuilder.lineAnchor = at;
            float line = data.position;
            cueBuilder.position = line;
            int anchorType = data.textSizeType;
            cueBuilder.textSizeType = anchorType;
            float anchorPos = data.textSize;
            cueBuilder.textSize = anchorPos;
            cueBuilder.size = data.width;
            cueBuilder.verticalType = data.verticalType;
            list.add(cueBuilder.build());
        }
        return list;
    }

// Kind 0: androidx LocalBroadcastManager.
    public static MultiRoleHandler instance;
    /**
     * Shared lock for creating the singleton, so concurrent first calls to getInstance end up with
     * a single instance.
     */
    public static final Object lock = new Object();

    /**
     * Lazily creates the single kind-0 instance from the application context, so the instance does
     * not keep a reference to the caller's own context.
     */
    public static MultiRoleHandler getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new MultiRoleHandler(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Records one entry per call in two maps that share the same entry object: receiver to entries
     * in registry, and action to entries in filters. Registering the same receiver twice adds two
     * entries, and unregisterReceiver removes both.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // registry serves as the lock for both maps, and sendBroadcast and unregisterReceiver lock
        // the same object.
        synchronized (this.registry) {
            ReceiverEntry entry = new ReceiverEntry(receiver, filter);
            ArrayList<ReceiverEntry> receiversList = (ArrayList) ((HashMap) this.registry).get(receiver);
            if (receiversList == null) {
                receiversList = new ArrayList(1);
                ((HashMap) this.registry).put(receiver, receiversList);
            }
            receiversList.add(entry);
            // A filter with no actions is listed only under its receiver, so no broadcast ever
            // reaches it.
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverEntry> filtered = (ArrayList) ((HashMap) this.filters).get(action);
                if (filtered == null) {
                    filtered = new ArrayList(1);
                    ((HashMap) this.filters).put(action, filtered);
                }
                filtered.add(entry);
            }
        }
    }

    /**
     * Removes every entry for the receiver and marks each one dead, including copies under each
     * action. An action with no entries left is removed from the map. A receiver that was never
     * registered is ignored.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (this.registry) {
            ArrayList<ReceiverEntry> filters = (ArrayList) ((HashMap) this.registry).remove(receiver);
            if (filters == null) {
                return;
            }
            // Goes backwards through the receiver's entries. The inner loop also goes backwards,
            // because it removes from the list while iterating.
            for (int s = filters.size() - 1; s >= 0; s--) {
                ReceiverEntry entry = (ReceiverEntry) filters.get(s);
                entry.dead = true;
                for (int i = 0; i < entry.filter.countActions(); i++) {
                    String action = entry.filter.getAction(i);
                    ArrayList<ReceiverEntry> matches = (ArrayList) ((HashMap) this.filters).get(action);
                    if (matches != null) {
                        for (int j = matches.size() - 1; j >= 0; j--) {
                            ReceiverEntry match = (ReceiverEntry) matches.get(j);
                            // Matches on the receiver object itself, so every entry for this
                            // receiver under the action is removed, whichever filter added it.
                            if (match.receiver == receiver) {
                                match.dead = true;
                                matches.remove(j);
                            }
                        }
                        if (matches.size() <= 0) {
                            ((HashMap) this.filters).remove(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the entries whose filters match the intent, queues them with the intent as one
     * pending delivery, and makes sure one handler message is pending to drain the queue. Nothing
     * is delivered to receivers inside this method.
     */
    public void sendBroadcast(Intent intent) {
        synchronized (this.registry) {
            String action = intent.getAction();
            // The MIME type is resolved through the stored context's content resolver, so filters
            // that match on type can be checked here.
            String resolvedType = intent.resolveTypeIfNeeded(((Context) this.context).getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            int flags = intent.getFlags();
            // This intent flag turns on verbose logging of each matching step below.
            boolean debug = (flags & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug) {
                Log.v("LocalBroadcastManager", "Resolving type " + resolvedType + " scheme " + scheme + " of intent " + intent);
            }
            // Lookup is by action, so an intent whose action has no registered entries returns at
            // once.
            ArrayList<ReceiverEntry> entries = (ArrayList) ((HashMap) this.filters).get(intent.getAction());
            if (entries == null) {
                return;
            }
            if (debug) {
                Log.v("LocalBroadcastManager", "Action list: " + entries);
            }
            ArrayList<ReceiverEntry> receivers = null;
            for (int i = 0; i < entries.size(); i++) {
                ReceiverEntry entry = (ReceiverEntry) entries.get(i);
                if (debug) {
                    Log.v("LocalBroadcastManager", "Matching against filter " + entry.filter);
                }
                // The flag stops one entry from being added twice in this pass. It is cleared for
                // every chosen entry before the lock is released.
                if (entry.broadcasting) {
                    if (debug) {
                        Log.v("LocalBroadcastManager", "  Filter's target already added");
                    }
                } else {
                    // A negative result means no match. The log below names the part that failed,
                    // based on the -4 to -1 codes.
                    int match = entry.filter.match(action, resolvedType, scheme, data, categories, "LocalBroadcastManager");
                    if (match >= 0) {
                        if (debug) {
                            Log.v("LocalBroadcastManager", "  Filter matched!  match=0x" + Integer.toHexString(match));
                        }
                        if (receivers == null) {
                            receivers = new ArrayList();
                        }
                        receivers.add(entry);
                        entry.broadcasting = true;
                    } else if (debug) {
                        Log.v("LocalBroadcastManager", "  Filter did not match: " +
                                (match == -4 ? "category" : match == -3 ? "action" :
                                        match == -2 ? "data" : match == -1 ? "type" : "unknown reason"));
                    }
                }
            }
            // The flags are reset before queuing, so the next broadcast starts with every entry
            // clear.
            if (receivers != null) {
                for (int i = 0; i < receivers.size(); i++) {
                    ((ReceiverEntry) receivers.get(i)).broadcasting = false;
                }
                ((ArrayList) this.queue).add(new PreferenceChangeListener(intent, 16, receivers));
                // The message is sent only if none is already waiting, so several broadcasts in a
                // row share one pending delivery message.
                if (!((BroadcastHandler) this.holder).hasMessages(1)) {
                    ((BroadcastHandler) this.holder).sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Kind 0 creates the two receiver maps, the pending-delivery list, and a handler bound to the
     * main looper that drains that list.
     */
    public MultiRoleHandler(Context context) {
        kind = 0;
        this.registry = new HashMap();
        this.filters = new HashMap();
        this.queue = new ArrayList();
        this.context = context;
        this.holder = new BroadcastHandler(this, context.getMainLooper(), 0);
    }

