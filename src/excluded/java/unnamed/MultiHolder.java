// Library roles of unnamed.MultiHolder: the int-only constructor (commons-logging logger, protobuf schema factory, Media3 ChunkIndex merger), kinds 8, 9, 22, 23 and 26-29 (androidx.core FontsProvider client and InputContentInfoCompat, Volley ExecutorDelivery, Google Mobile Ads mediation callbacks, JS engine and signal results), ExtendedFAB size spec, RecyclerView, ViewPager2, AppCompat Toolbar and CollapsingToolbar helpers, multicast address lookup and properties loader, which no app code creates; moved out of the build unchanged.
import android.content.ClipDescription;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.nonagon.signalgeneration.zzbc;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import j$.util.Objects;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
    /**
     * Shared by every instance; the kind 1 constructor places it after InfoFactories.GENERATED in
     * the factory group it builds.
     */
    public static final KindFactory sPool = new KindFactory(21);
    /**
     * @param kind вид поведения
     */
    public MultiHolder(int kind)
    {
        this.kind = kind;
        // The kind is stored first because dispatchResult later picks its branch from it; any kind
        // other than 1, 4 and 20 gets a logger as target, and kind 4 leaves target null.
        switch (kind)
        {
            default -> target = LogFactory.getLog(MultiHolder.class);
            case 1 -> {
                int value = RuntimeInit.STATE;
                InfoFactory[] fms = {InfoFactories.GENERATED, sPool};
                FactoryGroup fv = new FactoryGroup(18, fms);
                Charset charset = TextEncoding.CHARSET;
                target = fv;
            }
            case 4 -> {
            }
            // The insertion order of this map decides the order in which mergeEntries joins the
            // entries; each key is the first value of an entry's times array.
            case 20 -> target = new LinkedHashMap<Long, ChunkTable>();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String[] selectionArgs)
    {
        // Target is the client from the Context and Uri constructor, which is null when no
        // provider was acquired; query then returns null instead of calling through.
        ContentProviderClient client = (ContentProviderClient) target;
        if (client == null) return null;
        try
        {
            // Only the selection clause is fixed here; projection and selectionArgs pass through
            // unchanged, and sort order and cancellation signal are null.
            return client.query(uri, projection, "query = ?", selectionArgs, null, null);
        }
        catch (RemoteException e)
        {
            // A failed remote call is logged and turned into a null result, so callers see the
            // same value as for a missing client.
            Log.w("FontsProvider", "Unable to query the content provider", e);
            return null;
        }
    }

    /**
     * Возвращает адреса сетевых интерфейсов, которые подняты, поддерживают multicast и не являются loopback.
     */
    public InetAddress[] getMulticastAddresses()
    {
        AppLogger logger = (AppLogger) target;
        // A set, so an address reported by more than one interface appears only once in the
        // result.
        Set<InetAddress> addressList = new HashSet<InetAddress>();
        try
        {
            NetworkInterface eth;
            Enumeration<InetAddress> addrs;
            for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces
                    .hasMoreElements(); )
            {
                eth = ifaces.nextElement();
                for (addrs = eth.getInetAddresses(); addrs.hasMoreElements(); )
                {
                    InetAddress addr = addrs.nextElement();
                    // Every address is logged, including those the filter below drops.
                    logger.debug(eth, "Found NetworkInterface/InetAddress: {} -- {}", addr);
                    boolean usable;
                    try
                    {
                        // Any exception from these interface checks marks only this address
                        // unusable, so one faulty interface does not stop the scan of the others.
                        usable = eth.isUp() && eth.supportsMulticast() && !eth.isLoopback();
                    }
                    catch (Exception e)
                    {
                        usable = false;
                    }
                    if (usable) addressList.add(addr);
                }
            }
        }
        catch (SocketException se)
        {
            // A failure while enumerating ends the scan early; addresses collected before it are
            // still returned, and an empty array comes back if there were none.
            logger.warn("Error while fetching network interfaces addresses: ", se);
        }
        return addressList.toArray(new InetAddress[0]);
    }

    public void removeChildAt(int index)
    {
        RecyclerView recycler = (RecyclerView) target;
        // The child is fetched before removal because after removeViewAt the index no longer
        // refers to it; a null child skips the extra steps, but removeViewAt still runs.
        View view = recycler.getChildAt(index);
        if (view != null)
        {
            recycler.o(view);
            view.clearAnimation();
        }
        recycler.removeViewAt(index);
    }

    @Override
    public void close()
    {
        ContentProviderClient client = (ContentProviderClient) target;
        // The client is null when the provider could not be acquired, and release is skipped then.
        if (client != null) client.release();
    }

    /**
     * Scrolls to the page after the pager's current k_2 value and always reports the call as
     * handled.
     */
    @Override
    public boolean goToNextPage(View v)
    {
        ((PageScroller) target).scrollToPage(((ViewPager2) v).k_2 + 1);
        return true;
    }

    @Override
    public int getInset()
    {
        ExtendedFloatingActionButton efab = (ExtendedFloatingActionButton) target;
        // Integer division truncates: with s() at 57 and r at 40 the difference 17 gives 8.
        // getOffset uses the same formula.
        return (efab.s() - efab.r) / 2;
    }

    @Override
    public boolean onMenuItemSelected(MenuModel result, MenuItem item)
    {
        return false;
    }


    public void setMediaViewImageScaleType(ImageView.ScaleType scaleType)
    {
        NativeAdViewDelegate iNativeAdViewDelegate = ((NativeAdView) target).i;
        // A missing delegate or a null scale type makes the call a no-op; a RemoteException is
        // logged and not rethrown.
        if (iNativeAdViewDelegate != null && scaleType != null)
        {
            try
            {
                iNativeAdViewDelegate.setMediaViewImageScaleType(new WrappedValue(scaleType));
            }
            catch (RemoteException e)
            {
                zzo.zzg("Unable to call setMediaViewImageScaleType on delegate", e);
            }
        }
    }

    @Override
    public int getHeight()
    {
        return ((ExtendedFloatingActionButton) target).s();
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams()
    {
        ExtendedFloatingActionButton efab = (ExtendedFloatingActionButton) target;
        // Width and height both come from s(), the same value getWidth and getHeight return, so
        // the params are square.
        return new ViewGroup.LayoutParams(efab.s(), efab.s());
    }

    @Override
    public int getWidth()
    {
        return ((ExtendedFloatingActionButton) target).s();
    }


    /**
     * Добавляет запись, если запись с тем же первым значением times ещё не добавлена.
     */
    public void addEntry(ChunkTable item) {
        // An entry with an empty times array is ignored, since it has no key.
        long[] ids = item.times;
        if (ids.length > 0) {
            Map<Long, ChunkTable> toFill = (LinkedHashMap<Long, ChunkTable>) target;
            // For duplicate keys the entry added first is kept and later ones are dropped; adding
            // entries whose times start 0, 5 and 0 keeps two.
            if (!toFill.containsKey(ids[0]))
                toFill.put(ids[0], item);
        }
    }

    @Override
    public int getOffset()
    {
        ExtendedFloatingActionButton efab = (ExtendedFloatingActionButton) target;
        return (efab.s() - efab.r) / 2;
    }

    public void postResponse(PendingRequest request, ResultCallback resultCallback, SwitchableRunnable parseAndDeliverRunnable)
    {
        // The request is marked delivered and tagged before the post, so this state is already set
        // when the task later runs on the handler's thread.
        request.markDelivered();
        request.addMarker("post-response");
        ResponseDelivery master = (ResponseDelivery) target;
        // Target here is the ResponseDelivery built by the Handler constructor; the kind 13 task
        // carries the request, callback and runnable to that handler.
        master.handler.post(new PortProbeTask(13, request, resultCallback, parseAndDeliverRunnable));
    }

    /**
     * Объединяет все добавленные записи в одну {@link ChunkTable}.
     */
    public ChunkTable mergeEntries()
    {
        // Four parallel lists collect each entry's sizes, offsets, durations and times in map
        // order.
        ArrayList<int[]> bList = new ArrayList<>();
        ArrayList<long[]> cList = new ArrayList<>();
        ArrayList<long[]> dList = new ArrayList<>();
        ArrayList<long[]> eList = new ArrayList<>();

        for (ChunkTable newEntry : ((LinkedHashMap<Long, ChunkTable>) target).values())
        {
            bList.add(newEntry.sizes);
            cList.add(newEntry.offsets);
            dList.add(newEntry.durations);
            eList.add(newEntry.times);
        }

        int[][] b = bList.toArray(new int[bList.size()][]);
        // Lengths are summed in a long so an overflow is visible: a total of 3,000,000,000 casts
        // to a different int, len == bCount is false, and the check receives that result with the
        // message.
        long len = 0;
        for (int[] aB : b) len += aB.length;
        int bCount = (int) len;
        Checks.checkArgument(len == bCount,
                "the total number of elements (%s) in the arrays must fit in an int", len);
        // Склеиваем массивы sizes в один.
        int[] mergedB = new int[bCount];
        int position = 0;
        // Example: sizes {10, 20} and {30} are copied to positions 0 and 2, giving {10, 20, 30}.
        for (int[] aB : b)
        {
            int index = aB.length;
            System.arraycopy(aB, 0, mergedB, position, index);
            position += index;
        }

        // The three long arrays are joined by LongArrays.concat in the same entry order as the
        // sizes.
        return new ChunkTable(mergedB, LongArrays.concat(cList.toArray(new long[cList.size()][])), LongArrays.concat(dList.toArray(new long[dList.size()][])), LongArrays.concat(eList.toArray(new long[eList.size()][])));
    }

    /**
     * Properties.load adds the stream's keys to the existing properties and replaces values for
     * keys already present; the stream is left open.
     */
    @Override
    public void loadStream(InputStream metadata) throws IOException
    {
        ((PropertiesSource) target).properties.load(metadata);
    }

    @Override
    public void dismissPopups(MenuModel toolbar)
    {
        Toolbar toolbar2 = (Toolbar) target;
        androidx.appcompat.widget.b bVar = toolbar2.h.A;
        // onPrepare runs for each entry only when bVar is null or its k() returns false; the loop
        // walks a CopyOnWriteArrayList snapshot, so entries added during the loop are not visited.
        if (bVar == null || !bVar.k())
        {
            for (MenuProviderEntry entry : (CopyOnWriteArrayList<MenuProviderEntry>) toolbar2.N.entries) entry.provider.onPrepare();
        }
        // The mode listener, if one is set, is notified after the prepare pass and receives the
        // menu that was passed in.
        MenuModeListener g53Var = toolbar2.V;
        if (g53Var != null) g53Var.onMenuModeChange(toolbar);
    }

    @Override
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets)
    {
        CollapsingToolbarLayout layout = (CollapsingToolbarLayout) target;
        // Insets are kept only when the layout fits system windows; otherwise null is stored.
        InsetsSnapshot newInsets = layout.getFitsSystemWindows() ? insets : null;
        // A layout is requested only when the stored value changes, so repeated equal insets cause
        // no extra pass; Objects.equals also covers null on either side.
        if (!Objects.equals(layout.K, newInsets))
        {
            layout.K = newInsets;
            layout.requestLayout();
        }
        // The insets are consumed whether or not they were stored.
        return insets.impl.consumeInsets();
    }


    @Override
    public void onVideoStart()
    {
        // Each forwarding callback casts target to the event sink and swallows RemoteException, so
        // a failed call to the sink stays silent and never reaches the caller.
        try
        {
            ((MediationAdEventSink) target).onVideoStart();
        }
        catch (RemoteException ignored)
        {
        }
    }

    @Override
    public void onVideoPause()
    {
        try
        {
            ((MediationAdEventSink) target).onVideoPause();
        }
        catch (RemoteException ignored)
        {
        }
    }

    @Override
    public void onVideoPlay()
    {
        try
        {
            ((MediationAdEventSink) target).onVideoPlay();
        }
        catch (RemoteException ignored)
        {
        }
    }

    @Override
    public void onVideoComplete()
    {
        try
        {
            ((MediationAdEventSink) target).onVideoComplete();
        } catch (RemoteException ignored)
        {
        }
    }

    /**
     * Mute and unmute are accepted but not forwarded to the sink.
     */
    @Override
    public void onVideoMute()
    {
        // ничего
    }

    @Override
    public void onVideoUnmute()
    {
        // ничего
    }

    @Override
    public void onAdClosed()
    {
        try
        {
            ((MediationAdEventSink) target).onAdClosed();
        }
        catch (RemoteException ignored)
        {
        }
    }

    @Override
    public void onAdFailedToShow(AdError adError)
    {
        try
        {
            int code = adError.getCode();
            String message = adError.getMessage();
            String domain = adError.getDomain();
            // The capacity is the exact result length: 59 covers the first two fixed parts (41 +
            // 18 characters) and 16 the last; String.valueOf counts a null message or domain as
            // "null", which matches what append writes.
            zzo.zzi((new StringBuilder(String.valueOf(code).length() + 59 + String.valueOf(message).length() + 16 + String.valueOf(domain).length())).append("Mediated ad failed to show: Error Code = ").append(code).append(". Error Message = ").append(message).append(" Error Domain = ").append(domain).toString());
            MediationAdEventSink obj = ((MediationAdEventSink) target);
            // The sink gets adError.zza() only after the log line, so the log entry appears even
            // when forwarding fails.
            obj.onAdFailedToShow(adError.zza());
        }
        catch (RemoteException ignored)
        {
        }
    }

    @Override
    public void onAdLeftApplication()
    {
        try
        {
            ((MediationAdEventSink) target).onAdLeftApplication();
        }
        catch (RemoteException ignored)
        {
        }
    }

    @Override
    public void onAdOpened()
    {
        try
        {
            ((MediationAdEventSink) target).onAdOpened();
        }
        catch (RemoteException ignored)
        {
        }
    }

    // ---------------------------------------------
    //             MediationRewardedAdCallback
    // ---------------------------------------------

    @Override
    public void onUserEarnedReward()
    {
        try
        {
            ((MediationAdEventSink) target).onUserEarnedReward();
        }
        catch (RemoteException ignored)
        {

        }
    }

    /**
     * The reward is wrapped in a RewardWrapper before forwarding; the overload above forwards the
     * event without a reward.
     */
    @Override
    public void onUserEarnedReward(RewardItem rewardItem)
    {
        try
        {
            ((MediationAdEventSink) target).onUserEarnedReward(new RewardWrapper(rewardItem));
        }
        catch (RemoteException ignored)
        {

        }
    }


    /**
     * Reported clicks and impressions are forwarded as the sink's onAdClicked and onAdImpression.
     */
    @Override
    public void reportAdClicked()
    {
        try
        {
            ((MediationAdEventSink) target).onAdClicked();
        }
        catch(RemoteException ignored)
        {

        }
    }

    @Override
    public void reportAdImpression()
    {
        try
        {
            ((MediationAdEventSink) target).onAdImpression();
        } catch (RemoteException ignored)
        {

        }
    }

    @Override
    public void dispatchResult(Object object)
    {
        // The branch follows the kind fixed at construction, and the expected type of object
        // differs in each branch.
        switch (kind)
        {
            // The default branch hands target to the callback as the generated signals.
            default ->
                ((SignalsCallback) object).onSignalsGenerated((zzbc) target);
            case 23 -> {
                JsEngineSession jsEngineSession = (JsEngineSession) object;
                String str = "Getting a new session for JS Engine.";
                zze.zza(str);
                // The session is wrapped in a JsEngineHandle, and that handle is set on the
                // holder's future.
                JsEngineHandle jsEngine = new JsEngineHandle(jsEngineSession);
                ((SettableResult) ((JsEngineHolder) target).future).set(jsEngine);
            }
            case 26 -> {
                ShowFailureCallback callback = (ShowFailureCallback) object;
                String gt2Message = ((ShowError) target).getMessage();
                // A null error message is replaced by "Internal show error." before the error is
                // built with code 12.
                callback.onShowFailed(AdErrorFactory.create(12, gt2Message == null ? "Internal show error." : gt2Message, null));
            }
            case 27 -> ((LoadedAdListener) object).onLoaded(((LoadedAd) target));
            case 28 -> ((AdPayloadListener) object).onPayload(((AdPayload) target));
        }
    }

    public MultiHolder(Handler handler)
    {
        // Kind 22 owns a ResponseDelivery built from this instance and the handler, and
        // postResponse posts through it.
        this.kind = 22;
        target = new ResponseDelivery(this, handler);
    }

    public MultiHolder(JsEngineFactory factory, JsEngineHolder holder)
    {
        this.kind = 23;
        this.target = holder;
        // The factory is only checked for null and is not stored.
        Objects.requireNonNull(factory);
    }


    public MultiHolder(Uri contentUri, ClipDescription description, Uri linkUri)
    {
        this.kind = 9;
        // From API 25 the platform-backed type holds the three values; older versions use a
        // KindedTuple of kind 3 with the same arguments.
        if (Build.VERSION.SDK_INT >= 25) target = new PlatformContentInfo(contentUri, description, linkUri);
        else target = new KindedTuple(3, contentUri, description, linkUri);
    }

    public MultiHolder(Context context, Uri uri)
    {
        this.kind = 8;
        // acquireUnstableContentProviderClient returns null when no provider matches the Uri,
        // which is why query and close check for null.
        target = context.getContentResolver().acquireUnstableContentProviderClient(uri);
    }
