/*
 * Loads ad markup into a freshly built WebView and reports how the load ends. loadAd gets the view
 * context and task scheduler from serviceLocator and the shared handler from ThreadUtils, builds
 * and configures the WebView, stores a callback in pendingCallback, starts loading and posts a
 * delayed runnable. onLoadFailed claims that stored callback and reports the error code to it,
 * while reportError only logs. Events go to eventLogger queues unless loggingDisabled is set, and
 * useAltErrorCodes picks which queue and codes the failures use.
 */
package unnamed;

import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.webkit.WebSettings;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class AdWebViewLoader {
    public final AtomicBoolean loaded = new AtomicBoolean();

    /** Callback for the load in progress; taken when the load fails. */
    public final AtomicReference pendingCallback = new AtomicReference<>();

    public final AtomicReference pendingError = new AtomicReference<>();

    public final AtomicReference pendingResult = new AtomicReference<>();

    public Dialog dialog;

    public AdWebView webView;

    public final Application application;

    public final ViewContext viewContext;

    public final TimeProvider timeProvider;

    public final AdMarkup adMarkup;

    public final ConnectionFactory serviceLocator;

    public final EventQueueLogger eventLogger;

    /**
     * When true, loadAd and onLoadFailed skip every eventLogger call and reportError does nothing
     * at all.
     */
    public boolean loggingDisabled = false;

    /**
     * Sends both load and render failures to altErrorQueue with codes 10 and 11, instead of codes
     * 4 and 5 or 6 and 7.
     */
    public boolean useAltErrorCodes = false;

    public AdWebViewLoader(
            Application application,
            ViewContext viewContext,
            TimeProvider timeProvider,
            AdMarkup adMarkup,
            ConnectionFactory serviceLocator,
            EventQueueLogger eventLogger)
    {
        this.application = application;
        this.viewContext = viewContext;
        this.timeProvider = timeProvider;
        this.adMarkup = adMarkup;
        this.serviceLocator = serviceLocator;
        this.eventLogger = eventLogger;
    }

    /**
     * The WebView's context comes from the serviceLocator provider, not from the viewContext
     * field, and each call replaces webView.
     */
    public final void loadAd(AdRequest2 request, AdResponseListener listener) {
        ConnectionFactory initState = serviceLocator;
        ViewContext ctx = (ViewContext) ((LazyProvider) initState.viewContextProvider).get();
        Handler handler = ThreadUtils.handler;
        ProtoDefaults.checkNotNull(handler);
        TaskScheduler taskScheduler = ((TaskSchedulerProvider) initState.taskSchedulerProvider).get();

        // Build the WebView.
        webView = new AdWebView(ctx, handler, taskScheduler);

        // The start time is queued before the WebView is set up, and the event at 3 and 2 is
        // logged against that same queue after setup.
        if (!loggingDisabled) {
            ((Queue) eventLogger.loadStartQueue.get()).add(System.currentTimeMillis());
        }

        // Set up the WebView.
        AdWebView adWebView = webView;
        adWebView.setBackgroundColor(0); // Transparent.
        WebSettings settings = adWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        adWebView.setWebViewClient(new AdWebViewClient(adWebView));

        if (!loggingDisabled) {
            Queue events = (Queue) eventLogger.loadStartQueue.get();

            eventLogger.logEvent(events, 3, 2, null);
        }

        // Load the ad markup.
        AdLoadCallback callback = new AdLoadCallback(request, listener);
        // The callback is stored before loading starts, so a failure that arrives during or after
        // the load can find it.
        pendingCallback.set(callback);
        webView.loadDataWithBaseURL(
                adMarkup.baseUrl, adMarkup.data, "text/html", "UTF-8", null);

        // Set a timeout.
        handler.postDelayed(new DispatchRunnable(19, this), 10_000L);
    }

    /**
     * getAndSet(null) takes the callback atomically, so when this runs more than once only the
     * first call logs and notifies. The exception is dereferenced, so it must not be null.
     */
    public final void onLoadFailed(LoadException loadException) {
        AdLoadCallback callback = (AdLoadCallback) pendingCallback.getAndSet(null);
        if (callback == null) {
            return; // callback already consumed on a previous invocation
        }

        if (!loggingDisabled) {
            Queue events;

            String errorMessage = loadException.getMessage();

            if (useAltErrorCodes) {
                events = (Queue) eventLogger.altErrorQueue.get();
                eventLogger.logEvent(events, 10, 11, errorMessage);
            } else {
                events = (Queue) eventLogger.loadErrorQueue.get();
                eventLogger.logEvent(events, 4, 5, errorMessage);
            }
        }

        // The listener is told about the failure even when logging is disabled.
        callback.onFailure(loadException.getErrorCode());
    }

    /**
     * Only logs; it never touches pendingCallback, and a null exception is logged with a null
     * message.
     */
    public final void reportError(LoadException loadException) {
        if (loggingDisabled) {
            return;
        }

        String errorMessage = loadException == null ? null : loadException.getMessage();
        Queue events;
        if (useAltErrorCodes) {
            events = (Queue) eventLogger.altErrorQueue.get();
            eventLogger.logEvent(events, 10, 11, errorMessage);
            return;
        }

        // Without the alternate codes, render errors go to their own queue with codes 6 and 7.
        events = (Queue) eventLogger.renderErrorQueue.get();
        eventLogger.logEvent(events, 6, 7, errorMessage);
    }
}
