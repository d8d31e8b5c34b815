// Library roles of unnamed.CompositeBridge (GMA signals and ad loader, Media3, JavaMail, androidx.webkit/work, AppCompat, Material, coroutines), which no app code creates, moved out of the build unchanged.
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.b
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import com.google.android.gms.ads.internal.client.zzr
import com.google.android.gms.ads.internal.util.client.zzo
import com.google.android.gms.ads.internal.util.client.zzv
import com.google.android.gms.ads.internal.util.zzbt
import com.google.android.gms.ads.internal.util.zze
import com.google.android.gms.ads.internal.zzt
import com.google.android.gms.common.ConnectionResult
import com.google.android.material.behavior.SwipeDismissBehavior
import com.gallalio.android.RTMPPublisher.IErrorCallback
import com.gallalio.android.USBVideo.IRawCallback
import com.gallalio.android.USBVideo.UVCCamera
import com.gallalio.android.usbdualcamera.PrefFragment.GeneralFragment
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment
import com.gallalio.android.usbdualcamera.R
import com.gallalio.android.usbdualcamera.USBCameraService
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Enumeration
import java.util.HashMap
import java.util.Hashtable
import java.util.LinkedHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.coroutineContext
import org.chromium.support_lib_boundary.DropDataContentProviderBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface

/**
 * One class serves many callback roles. kind records which constructor built it, and delegate
 * holds the object that role works on. Each method casts delegate to the type it needs, so calling
 * a method that belongs to another role fails at that cast.
 */
class CompositeBridge : ResultListener2, IErrorCallback, PreferenceChangeListener, ConnectionFailedListener, CollectableFlow, ViewAction, IRawCallback, PreferenceClickListener, ServiceConnectionCallbacks, ScaleListener, FrameIndexSource, ResultCallback, PayloadConsumer, MessageSource, LoadListener {
    @JvmField
    var delegate : Any?
    @JvmField
    val kind : Int

    constructor(_kind: Int, delegate: Any?) {
        this.kind = _kind
        this.delegate = delegate
    }
    /**
     * The boolean is ignored. delegate starts as null and must be assigned before any method that
     * casts it.
     */
    constructor(_kind: Int, dummy: Boolean) {
        this.kind = _kind
        this.delegate = null
    }

    // kind 0
    constructor(context: Context) {
        // The ScopedIdStore is created at most once here, without its own lock. getInstance
        // provides the class lock around this call. IdRegistry.init runs on every construction.
        this.kind = 0
        if (ScopedIdStore.instance == null) {
            ScopedIdStore.instance = ScopedIdStore(context)
        }
        this.delegate = ScopedIdStore.instance
        IdRegistry.init(context)
    }
    companion object {
        @JvmField
        var instance: CompositeBridge? = null
        @JvmField
        var secondaryInstance: CompositeBridge? = null
        @JvmField
        val LOCK = Any()

        /**
         * The instance is checked and created under the class object's lock, the same lock
         * clearScopedIds takes. Only the first caller's context is used; later contexts are
         * ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): CompositeBridge {
            synchronized(CompositeBridge::class.java) {
                if (instance == null) {
                    instance = CompositeBridge(context)
                }
                return instance!!
            }
        }

        /**
         * Tests if the given character is a valid token character.
         *
         * @param c Tested character.
         *
         * @return `true` if valid token character, otherwise returns `false`.
         */
        @JvmStatic
        fun isTokenChar (c: Char): Boolean {
            // Accepts only characters above space (0x20) and below DEL (0x7f) that are not in the
            // special list. For example, 'a' is accepted, while ' ', '=' and any non-ASCII
            // character are rejected.
            return ((c > 0x20.toChar()) && (c < 0x7f.toChar()) && ("()<>@,;:/[]?=\\\"".indexOf(c) < 0))
        }

        /**
         * Skips whitespace starting at the given index.
         *
         * @param startIdx Start index inside the string.
         * @param cookie   String to scan.
         *
         * @return Index of the first non-whitespace character, or the string length if there is none.
         */
        @JvmStatic
        fun skipWhitespace (startIdx: Int, cookie: String): Int {
            // Example: in "a;  b" with startIdx 2, the spaces at 2 and 3 are skipped and 4 is
            // returned. A startIdx at or past the length is returned unchanged.
            var i = startIdx
            val len = cookie.length
            while (i < len) {
                if (!Character.isWhitespace(cookie[i])) {
                    break
                }
                i++
            }
            return i
        }
    }
    /**
     * Kind 0 clears the stored scoped ids instead. Other kinds start collection only while
     * initFuture is null, under the initializer's lock, so repeated calls start the collectors
     * once. The combined future of all collector results is tracked under 2 and stored as
     * initFuture. The listener collectors are started only after that. getSignals and getAppSetId
     * need initFuture to be set.
     */
    fun prefetchIds() {
        if (kind == 0) {
            this.clearScopedIds()
            return
        }
        val initializer = (delegate as SignalsClient).initializer
        synchronized(initializer) {
            if (initializer.initFuture == null) {
                val collectors = initializer.collectorsProvider.get() as Set<SignalCollector>
                val results = ArrayList<Any?>(collectors.size)
                for (collector in collectors) {
                    results.add(collector.startCollection())
                }
                val metrics = initializer.metricsProvider.get() as SignalMetrics
                val combined = CombinedFuture(ListSnapshot.copyOf(results), true)
                val executor: ExecutorService = initializer.executor
                val future = FutureChains.transformWith(combined, ResultMappers.DISCARD, executor)
                metrics.track(2, future)
                initializer.initFuture = future
                for (listener in initializer.listenersProvider.get() as Set<SignalCollector>) {
                    listener.startCollection()
                }
                if (initializer.initFuture == null) {
                    throw NullPointerException()
                }
            }
        }
    }
    /**
     * If prefetchIds has not run, the missing initFuture raises NullPointerException inside the
     * try. It is then passed to timer.fail and rethrown. Otherwise this waits up to timeoutMs for
     * the signal task, which runs inline after initialization. On timeout the string "17" is
     * returned, on task failure "3", and on interruption an empty string. The finally block ends
     * the timer and releases the trace on every path, including rethrows.
     */
    fun getSignals(context: Context, openMeasurementData: String, adsComponentLibraryDebugDisplay: View): String? {
        val client = delegate as SignalsClient
        val trace = client.trace
        val metrics = client.metrics
        val timer = metrics.start(5)
        val signals: String? = try {
            timer.begin()
            val initializer = client.initializer
            // Reads initFuture under the same lock prefetchIds writes it under, so the stored
            // future is seen.
            val future = synchronized(initializer) {
                initializer.initFuture ?: throw NullPointerException()
            }
            FutureChains.transform(future, ClickSignalTask(client, context, openMeasurementData, adsComponentLibraryDebugDisplay, 8), InlineExecutor.INSTANCE)
                .get(client.timeoutMs, TimeUnit.MILLISECONDS) as String?
        } catch (e: TimeoutException) {
            metrics.record(58)
            17.toString()
        } catch (e: ExecutionException) {
            val cause = e.cause
            timer.fail(cause ?: e)
            3.toString()
        } catch (e: InterruptedException) {
            // The exception is swallowed here, so the interrupt flag is set again for callers
            // further up the stack.
            Thread.currentThread().interrupt()
            timer.fail(e)
            ""
        } catch (e: Throwable) {
            timer.fail(e)
            throw e
        } finally {
            timer.end()
            trace.release()
        }
        return signals
    }
    /**
     * The same flow as getSignals, with a cache path. The cache counts only when hasCachedSignals
     * is set and its age is within maxCacheAgeMs. For example, lastUpdate 1000, now 1500 and max
     * 600 give an age of 500, so useCached is 1. That choice selects cachedTimeoutMs. On timeout
     * it also reads the fallback cache at lastUpdate instead of returning "17".
     */
    fun getAppSetId(context: Context): String? {
        val client = delegate as SignalsClient
        val trace = client.trace
        val metrics = client.metrics
        val lastUpdate = client.lastUpdateMs
        val hasCached = client.hasCachedSignals
        var useCached = 0
        if (hasCached && System.currentTimeMillis() - lastUpdate <= client.maxCacheAgeMs) {
            useCached = 1
        }
        val timer = metrics.start(3)
        val signals: String? = try {
            timer.begin()
            val initializer = client.initializer
            val future = synchronized(initializer) {
                initializer.initFuture ?: throw NullPointerException()
            }
            FutureChains.transform(future, SignalTask(client, 14, context), InlineExecutor.INSTANCE)
                .get(if (useCached != 0) client.cachedTimeoutMs else client.timeoutMs, TimeUnit.MILLISECONDS) as String?
        } catch (e: TimeoutException) {
            if (useCached != 0) {
                (client.fallbackProvider.get() as SignalsCache).read(lastUpdate)
            } else {
                metrics.record(56)
                17.toString()
            }
        } catch (e: ExecutionException) {
            val cause = e.cause
            timer.fail(cause ?: e)
            3.toString()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            timer.fail(e)
            ""
        } catch (e: Throwable) {
            timer.fail(e)
            throw e
        } finally {
            timer.end()
            trace.release()
        }
        return signals
    }
    /**
     * The collector is held by a reference that may be empty. Then the event is dropped and only
     * metric 54 is recorded.
     */
    fun onTouch(motionEvent: MotionEvent) {
        val recorder = (delegate as SignalsClient).touchRecorder
        val collector = recorder.collectorRef.get() as TouchCollector?
        if (collector == null) {
            recorder.metrics.record(54)
            return
        }
        collector.onTouch(motionEvent)
    }
    /**
     * Takes the class lock used by getInstance. Both keys are removed together so the id and its
     * creation time stay consistent.
     */
    private fun clearScopedIds() {
        synchronized(CompositeBridge::class.java) {
            val storage: ScopedIdStore = delegate as ScopedIdStore
            storage.remove("vendor_scoped_gpid_v2_id")
            storage.remove("vendor_scoped_gpid_v2_creation_time")
        }
    }

    /**
     * status becomes 1 only when the loaded ad has no WebView or its WebView is already destroyed.
     * A live WebView leaves status unchanged.
     */
    override fun onLoaded(p0: Any?) {
        val state = delegate as LoadState
        val ad = p0 as LoadedAd
        val webView = ad.webView
        if (webView != null && !webView.isDestroyed()) {
            return
        }
        state.status = 1
    }

    /**
     * Returns exactly two renderers, audio first and then video. Each builder's built flag is
     * checked and set, so a builder cannot be built twice.
     */
    fun buildRenderers(l: Handler?, m: PlaybackEventListener?, ig: PlaybackEventListener?): Array<MediaRenderer> {
        val setup = delegate as PlayerSetup
        val selector = CodecSelector.DEFAULT
        val context = setup.context
        val builder = AudioSinkBuilder(context)
        Checks.checkState(!builder.built)
        builder.built = true
        // When no processor chain was set, a default is built. It runs silence trimming first and
        // then speed, with speed and pitch 1.0 so playback is unchanged. The extra-stage array is
        // empty, so arraycopy copies nothing and the two stages fill slots 0 and 1.
        if (builder.processorChain == null) {
            val stages = arrayOfNulls<AudioStage>(0)
            val silence = SilenceTrimStage()
            silence.state = 0
            silence.silenceSize = 0
            silence.paddingSize = 0
            val empty = PlatformUtil.emptyBytes
            silence.silenceBuffer = empty
            silence.paddingBuffer = empty
            val speed = SpeedStage()
            speed.speed = 1.0f
            speed.pitch = 1.0f
            val notSet = AudioFormatInfo.NOT_SET
            speed.pendingInputFormat = notSet
            speed.pendingOutputFormat = notSet
            speed.inputFormat = notSet
            speed.outputFormat = notSet
            val emptyBuffer = AudioStage.EMPTY_BUFFER
            speed.buffer = emptyBuffer
            speed.outputBuffer = emptyBuffer
            speed.pendingOutputSampleRate = -1
            val chain = ProcessorChain()
            val allStages = arrayOfNulls<AudioStage>(2)
            chain.processors = allStages
            System.arraycopy(stages, 0, allStages, 0, 0)
            chain.silenceStage = silence
            chain.speedStage = speed
            allStages[0] = silence
            allStages[1] = speed
            builder.processorChain = chain
        }
        val outputConfig = builder.outputConfig
        val capabilities = builder.capabilities
        // Without an outputConfig, the capabilities and offload policy are given defaults and the
        // config is built from them. With a config already set, both must still be unset or
        // checkState fails, so the two ways of configuring cannot be mixed.
        if (outputConfig == null) {
            if (capabilities == null) {
                builder.capabilities = CapabilityInfo(context)
            }
            if (builder.offloadPolicy == null) {
                builder.offloadPolicy = OffloadPolicy.DEFAULT
            }
            val holder = ValueHolder(context)
            // builder.fallback is stored in the holder only when there is no context. With a
            // context, fallback is null and holder.second is left alone.
            val fallback = if (context != null) null else builder.fallback
            val holderContext = holder.first as Context?
            if (holderContext == null) {
                holder.second = fallback
            }
            holder.third = builder.capabilities
            if (holder.third == null) {
                holder.third = CapabilityInfo(holderContext)
            }
            builder.outputConfig = AudioOutputConfig(holder)
        } else {
            Checks.checkState(capabilities == null)
            Checks.checkState(builder.offloadPolicy == null)
        }
        val sink = AudioOutputSink(builder)
        val decoderFactory = DecoderFactory(context)
        val audioRenderer = SoundRenderer(context, decoderFactory, l, ig, sink)
        val videoBuilder = RendererBuilder(context)
        videoBuilder.codecSelector = selector
        videoBuilder.handler = l
        videoBuilder.listener = m
        Checks.checkState(!videoBuilder.built)
        val handler = videoBuilder.handler as Handler?
        Checks.checkState(handler == null && videoBuilder.listener as PlaybackEventListener? == null
                || handler != null && videoBuilder.listener as PlaybackEventListener? != null)
        videoBuilder.built = true
        return arrayOf<MediaRenderer>(audioRenderer, FrameRenderer(videoBuilder))
    }

    override fun onConnectionResult(p0: ConnectionResult) {
        (delegate as ConnectionFailureRelay).onConnectionResult(p0)
    }

    /**
     * Choosing an item of a submenu closes the whole menu tree from its root before the listener
     * is told.
     */
    override fun onItemChanged(item: MenuTree?, isSelected: Boolean) {
        if (item is SubMenuTree) {
            item.parentMenu.rootMenu().close(false)
        }
        val listener = (delegate as b).l
        if (listener != null) {
            listener.onItemChanged(item, isSelected)
        }
    }

    /**
     * For any item other than j, the item is taken to be a SubMenuTree. Its id is stored in D and
     * the listener decides. The result is false for j itself or when there is no listener.
     */
    override fun canHandle(p0: MenuTree?): Boolean {
        val barManager = (delegate as b)
        if (p0 != barManager.j) {
            barManager.D = (p0 as SubMenuTree).menuItem.id
            val listener = barManager.l
            if (listener != null) {
                return listener.canHandle(p0)
            }
        }
        return false
    }

    override fun reportError(p0: Throwable?) {
        zzt.zzh().recordException("DefaultGmsgHandlers.attributionReportingManager", p0)
    }

    /**
     * The factory's statics are wrapped by reflection into the requested interface. createWebView
     * and getDropDataProvider wrap their results the same way, while getFeatureList returns the
     * array directly.
     */
    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryReflection.castToBoundary(StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics) as StaticsBoundaryInterface
    }

    override fun getFeatureList(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    override fun createWebView(p0: WebView?): WebViewProviderBoundaryInterface {
        return BoundaryReflection.castToBoundary(WebViewProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).createWebView(p0)) as WebViewProviderBoundaryInterface
    }

    override fun getDropDataProvider(): DropDataContentProviderBoundaryInterface {
        return BoundaryReflection.castToBoundary(DropDataContentProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).dropDataProvider) as DropDataContentProviderBoundaryInterface
    }

    /**
     * An unchanged scale returns early, so update(false) runs only on a real change.
     */
    override fun setScale(p0: Float) {
        val state = (delegate as ScaleController).state
        if (state.scale == p0) {
            return
        }
        state.scale = p0
        state.update(false)
    }

    /**
     * Kind 13 writes each entry as "; key=value" in the Hashtable's enumeration order. Every other
     * kind uses the default toString.
     */
    override fun toString(): String {
        when (kind) {
            13 -> {
                val result = StringBuffer()
                val table = delegate as Hashtable<String, String?>
                result.ensureCapacity(table.size * 16)
                val keys: Enumeration<String> = table.keys()
                while (keys.hasMoreElements()) {
                    val key = keys.nextElement()
                    result.append("; ")
                    result.append(key)
                    result.append('=')
                    var value: String = table[key] as String
                    val length = value.length
                    var index = 0
                    var containsDelimiter = false
                    // Quote the value as soon as one of its characters is not a token character
                    while (index < length && !containsDelimiter) {
                        // Example: "utf-8" passes every character and stays unquoted, while "a b"
                        // stops at the space. An empty value never enters the loop and is written
                        // as "; key=".
                        containsDelimiter = !isTokenChar(value[index])
                        index++
                    }
                    if (containsDelimiter) {
                        val buf = StringBuffer()
                        // Backslashes and double quotes are escaped inside the quotes, so a"b
                        // becomes "a\"b".
                        buf.ensureCapacity((length * 1.5).toInt())
                        buf.append('"')
                        for (i in 0 until length) {
                            val c = value[i]
                            if (c == '\\' || c == '"') {
                                buf.append('\\')
                            }
                            buf.append(c)
                        }
                        value = buf.append('"').toString()
                    }
                    result.append(value)
                }
                return result.toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * The class must match exactly. Boxed primitives, String and their object arrays are copied as
     * they are, and null is stored as null. Primitive arrays become boxed arrays; for example,
     * IntArray [1, 2] becomes Array<Int>. Any other type, such as an Object[] holding strings,
     * hits invalidArgument and returns. Entries copied before it remain, and because HashMap order
     * is not defined, which entries those are varies.
     */
    fun copyBundleValues(fromBundleValues: HashMap<String?, Any?>) {
        for ((key, value) in fromBundleValues.entries) {
            val valueClass: Class<*>? = value?.javaClass
            if (value == null) {
                (delegate as HashMap<String?, Any?>)[key] = null
            } else if ((valueClass == Boolean::class.javaObjectType) || (valueClass == Byte::class.javaObjectType) || (valueClass == Int::class.javaObjectType) || (valueClass == Long::class.javaObjectType) || (valueClass == Float::class.javaObjectType) || (valueClass == Double::class.javaObjectType) || (valueClass == String::class.java) || (valueClass == Array<Boolean>::class.java) || (valueClass == Array<Byte>::class.java) || (valueClass == Array<Int>::class.java) || (valueClass == Array<Long>::class.java) || (valueClass == Array<Float>::class.java) || (valueClass == Array<Double>::class.java) || (valueClass == Array<String>::class.java)) {
                (delegate as HashMap<String?, Any?>)[key] = value
            } else if (valueClass == BooleanArray::class.java) {
                val tag = WorkData.logTag
                (delegate as HashMap<String?, Any?>)[key] = (value as BooleanArray).toTypedArray()
            } else if (valueClass == ByteArray::class.java) {
                val tag = WorkData.logTag
                (delegate as HashMap<String?, Any?>)[key] = (value as ByteArray).toTypedArray()
            } else if (valueClass == IntArray::class.java) {
                val tag = WorkData.logTag
                (delegate as HashMap<String?, Any?>)[key] = (value as IntArray).toTypedArray()
            } else if (valueClass == LongArray::class.java) {
                val tag = WorkData.logTag
                (delegate as HashMap<String?, Any?>)[key] = (value as LongArray).toTypedArray()
            } else if (valueClass == FloatArray::class.java) {
                val tag = WorkData.logTag
                (delegate as HashMap<String?, Any?>)[key] = (value as FloatArray).toTypedArray()
            } else if (valueClass == DoubleArray::class.java) {
                val tag = WorkData.logTag
                (delegate as HashMap<String?, Any?>)[key] = (value as DoubleArray).toTypedArray()
            } else {
                Errors.invalidArgument("Key ", key, " has invalid type ", valueClass)
                return
            }
        }
    }

    override fun dispatchFrame(p0: Long, p1: ParsableBytes?) {
        SeiUtils.consume(p0, p1, (delegate as ValueHolder).second as Array<TrackSink>)
    }

    /**
     * Converts microseconds to a frame index clamped to 0 through frameCount - 1. For example,
     * sampleRate 44100 and timeUs 500000 give 22050, and a frameCount of 1000 then clamps this to
     * 999. With frameCount 0 the upper bound is -1, so max returns 0. Multiplying before dividing
     * keeps precision.
     */
    override fun getFrameIndex(timeUs: Long): Long {
        val info = delegate as WavSeekInfo
        val deviceInfo = PlatformUtil.deviceDescription
        val index = timeUs * info.sampleRate
        val lastFrame = info.frameCount
        return Math.max(0L, Math.min(index / 1000000L, lastFrame + -1L))
    }

    /**
     * The service is fetched under client.lock. A dead service is logged and the client is reset.
     * notifyAll runs in either case, and must sit inside the synchronized block, so threads
     * waiting on the lock wake to see the new state.
     */
    override fun onConnected(p0: Bundle?) {
        val client = delegate as CacheServiceClient
        synchronized(client.lock) {
            try {
                val connection = client.connection
                if (connection != null) {
                    client.service = connection.getService() as CacheService
                }
            } catch (e: DeadObjectException) {
                val flags = zze.zza
                zzo.zzg("Unable to obtain a cache service instance.", e)
                (delegate as CacheServiceClient).reset()
            }
            ((delegate as CacheServiceClient).lock as java.lang.Object).notifyAll()
        }
    }

    /**
     * Acts only when behavior.w accepts the view, and returns false otherwise. ANY moves the view
     * by +width. START_TO_END in RTL or END_TO_START in LTR moves it by -width, and every other
     * case by +width. The view is then made fully transparent before the listener hears of the
     * dismissal.
     */
    override fun dismissView(view: View): Boolean {
        val behavior = delegate as SwipeDismissBehavior<View>
        if (behavior.w(view)) {
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val direction = behavior.l
            val targetOffset: Int
            if ((direction == SwipeDismissBehavior.SWIPE_DIRECTION_ANY)) {
                // Swipe in either direction, we don't care!
                targetOffset = view.width
            } else {
                if (((direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END)
                            && isRtl) || ((direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START)
                            && !isRtl)) {
                    // Swiping from end to start (i.e. right to left in LTR)
                    targetOffset = -view.width
                } else {
                    // Swiping from start to end (i.e. left to right in LTR)
                    targetOffset = view.width
                }
            }
            val animators = ViewHelper.animatorMap
            view.offsetLeftAndRight(targetOffset)
            view.alpha = 0f
            val listener = behavior.i
            if (listener != null) {
                listener.onDismiss(view)
            }
            return true
        }
        return false
    }

    /**
     * The service is cleared whatever the status code, and waiters are woken under the same lock
     * as onConnected.
     */
    override fun onStatusChanged(i: Int) {
        val client = delegate as CacheServiceClient
        synchronized(client.lock) {
            client.service = null
            (client.lock as java.lang.Object).notifyAll()
        }
    }

    /**
     * Client info is passed only when the web view has an ad config, and null otherwise.
     */
    override fun reportEvent(p0: Any?) {
        val event = p0 as String
        val webView = delegate as AdWebView
        val info: zzv? = if (webView.getAdConfig() != null) webView.getAdConfig()!!.clientInfo else null
        zzbt(webView.getContext(), webView.getVersionInfo().afmaVersion, event, null, info).zzb()
    }

    /**
     * The caller's coroutine context goes into the checked collector. The finally block releases
     * it even when collection throws or is cancelled.
     */
    override suspend fun awaitCall(collector: ValueCollector) {
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            (this.delegate as CollectBlock).collectInto(safeCollector)
        } finally {
            safeCollector.release()
        }
    }

    // kind 1
    constructor(context: Context, viewModel: SignalsConfig, creationContext: SignalsOptions) {
        this.kind = 1
        val factory = SignalsComponent(viewModel, context, creationContext)
        // delegate is the SignalsClient taken from the component's cached provider, which
        // getSignals, getAppSetId and onTouch then cast back.
        this.delegate = (factory.clientProvider as CachedProvider).get() as SignalsClient
    }

    // kind 7
    constructor(searchEditText: EditText) {
        this.kind = 7
        this.delegate = EditTextHelper(searchEditText, 0)
    }

    // kind 10 uses an access-ordered LinkedHashMap, every other kind a HashMap
    constructor(_kind: Int) {
        this.kind = _kind
        when (_kind) {
            // With access order on, each get moves its entry to the end, so iteration starts at
            // the least recently used entry.
            10 -> this.delegate = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            else -> this.delegate = HashMap<Any?, Any?>()
        }
    }
    // kind 29
    constructor(recoveryScope: AdsComponent, context: Context, _delegate: String, rcb: zzr) {
        // delegate ends up as the ad loader's provider. The same jl and u73 provider objects are
        // passed to both the loader factory and the ad loader provider, so both read through the
        // same providers.
        this.kind = 29
        val factory_context = ValueProvider.of(context)
        val factory_size = ValueProvider.of(rcb)
        val factory_id = ValueProvider.of(_delegate)
        val scope = recoveryScope.baseProvider
        val factory_scope_jl = CachedProvider.of(DependencyProvider(scope, 27))
        val config = recoveryScope.configProvider
        val factory_scope_u73 = CachedProvider.of(ConfigValueProvider(config, 11))
        val contextProvider = recoveryScope.contextProvider
        val versionFactory = recoveryScope.versionFactory
        val factory_sn2 = CachedProvider.of(LoaderFactoryProvider(factory_context, contextProvider, versionFactory, factory_scope_jl, factory_scope_u73))
        val module = recoveryScope.componentModule
        val executorProvider = recoveryScope.executorProvider
        delegate = CachedProvider.of(AdLoaderProvider(factory_context, factory_size, factory_id, factory_sn2, factory_scope_jl, factory_scope_u73, module, executorProvider, scope))
    }
}
