// Library roles of unnamed.SwitchableRunnable: modes 0-10, 12, 13 (PreferenceFragmentCompat.scrollToPreference, at the end), 14, 15 and 20-28 and the default case, with toString (mode 0), the mode-9 constructor and the helpers enqueueFirst and notifyListenerChange (Guava future callback, AppCompat overflow popup and ActivityRecreator, ResourcesCompat font callback, WorkManager, fragment SpecialEffectsController, coroutines LimitedDispatcher, GMS GoogleApiManager and SignInCoordinator, Google Mobile Ads loaders and signal queue, event bridge, loading panel), which no app code creates; moved out of the build unchanged.
import android.app.Application;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import androidx.work.impl.workers.ConstraintTrackingWorker;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.internal.client.zzeh;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.nonagon.signalgeneration.zzap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.signin.internal.zak;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutionException;
    /**
     * Takes only element 0 of the argument array: a null element means nothing is queued, and an
     * empty array throws ArrayIndexOutOfBoundsException before the null check. The element is
     * converted by FutureUtil.toQueued and then placed in the target's l queue.
     */
    private final void enqueueFirst() {
        zzap signals = (zzap) this.target;
        SignalData data = ((SignalData[]) this.argument)[0];
        if (data == null) {
            return;
        }
        SignalQueue queue = signals.l;
        QueuedSignal queued = FutureUtil.toQueued(data);
        // The insert runs while holding the queue's monitor, and addFirst puts the converted entry
        // ahead of every entry already in pending rather than behind them.
        synchronized (queue) {
            queue.pending.addFirst(queued);
        }
    }
    
    /**
     * After the empty synchronized block, it obtains a message from the owner's sender, addressed
     * to sender.state.target. It sends that message with code 1020 and a MessageTask of mode 16
     * that carries the change.
     */
    private final void notifyListenerChange() {
        EventBridge bridge = (EventBridge) this.target;
        ListenerChange change = (ListenerChange) this.argument;
        // Taking the change's monitor makes its state visible to this thread
        synchronized (change) {
        }
        MessageSender sender = ((EventOwner) bridge.owner).core.sender;
        OutgoingMessage message = sender.obtain((MessageTarget) sender.state.target);
        sender.send(message, 1020, new MessageTask(message, 16, change));
    }
    
            /**
             * Copies the outcome of the source future into the result future. A FastFailureFuture
             * that already holds a failure is failed at once without calling FutureUtil.getDone.
             * Otherwise the value, or the failure, read through getDone becomes the result's
             * outcome.
             */
            case 0: {
                final ResultFuture result = (ResultFuture) this.argument;
                final ListenableResult source = (ListenableResult) this.target;
                if (source instanceof FastFailureFuture) {
                    Throwable failure = ((FastFailureFuture) source).getFailure();
                    if (failure != null) {
                        result.setException(failure);
                        return;
                    }
                }
                Object value;
                try {
                    value = FutureUtil.getDone(source);
                }
                catch (ExecutionException ex) {
                    // The ExecutionException is unwrapped so the result fails with the cause the
                    // source failed with, not with the wrapper.
                    result.setException(ex.getCause());
                    return;
                }
                catch (Throwable t) {
                    // Any other throwable, runtime errors included, becomes the result's failure
                    // instead of escaping from run().
                    result.setException(t);
                    return;
                }
                result.set(value);
                return;
            }
            /**
             * Tells the menu's callback about the mode change first, then shows the overflow popup
             * only if the presenter's view is attached to a window.
             */
            case 1: {
                final OverflowMenuPopup popup = (OverflowMenuPopup) this.target;
                final androidx.appcompat.widget.b presenter = (androidx.appcompat.widget.b) this.argument;
                final MenuModel menu = presenter.j;
                if (menu != null) {
                    final MenuModelCallback callback = menu.callback;
                    if (callback != null) {
                        callback.onMenuModeChange(menu);
                    }
                }
                final View view = (View) presenter.o;
                // A null window token means the view is not attached, so nothing is shown and
                // presenter.y stays as it was.
                if (view != null && view.getWindowToken() != null) {
                    if (!popup.isShowing()) {
                        // A popup without an anchor view is neither shown nor recorded. An already
                        // showing popup is only recorded in presenter.y.
                        if (popup.anchorView != null) {
                            popup.show(0, 0, false, false);
                            presenter.y = popup;
                        }
                    }
                    else {
                        presenter.y = popup;
                    }
                }
                // presenter.A is cleared on every path through this case, whether or not the popup
                // was shown.
                presenter.A = null;
                return;
            }
            case 2: {
                ((RecreationCallbacks) this.target).token = this.argument;
                return;
            }
            case 3: {
                ((Application) this.target).unregisterActivityLifecycleCallbacks((RecreationCallbacks) this.argument);
                return;
            }
            /**
             * Prefers the three-argument stop method, passing Boolean.FALSE and a reason string,
             * and falls back to the two-argument one when the first was not found.
             */
            case 4: {
                final Object token = this.argument;
                final Object activityThread = this.target;
                try {
                    Method method = RecreatorReflection.performStopActivity3Params;
                    if (method != null) {
                        method.invoke(activityThread, token, Boolean.FALSE, "AppCompat recreation");
                    }
                    else {
                        RecreatorReflection.performStopActivity2Params.invoke(activityThread, token, Boolean.FALSE);
                    }
                }
                catch (RuntimeException ex) {
                    // Only an exception whose class is exactly RuntimeException and whose message
                    // starts with "Unable to stop" is rethrown. Method.invoke wraps errors thrown
                    // by the called method in InvocationTargetException, which is checked and so
                    // goes to the logging branch below. Subclasses such as the
                    // NullPointerException raised when both methods are null are swallowed here
                    // without a log line.
                    if (ex.getClass() == RuntimeException.class && ex.getMessage() != null
                            && ex.getMessage().startsWith("Unable to stop")) {
                        throw ex;
                    }
                }
                catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
                return;
            }
            /**
             * A null listener means the loaded typeface is dropped without error.
             */
            case 5: {
                final TypefaceListener listener = (TypefaceListener) ((FontCallbackHolder) this.target).listener;
                if (listener != null) {
                    listener.onTypefaceLoaded((Typeface) this.argument);
                }
                return;
            }
            /**
             * The list size is read once before the loop, so listeners added during dispatch are
             * not visited in this pass. Each listener gets the source's state, read again for
             * every listener, and is dispatched with its previous lastState and the new state.
             */
            case 6: {
                final ArrayList listeners = (ArrayList) this.target;
                final int size = listeners.size();
                for (int n3 = 0; n3 < size; ++n3) {
                    final StateListener listener = (StateListener) listeners.get(n3);
                    Object state = listener.currentState = ((StateSource) this.argument).state;
                    listener.dispatch(listener.lastState, state);
                }
                return;
            }
            /**
             * Under lock n, a set o flag completes p with a RetryResult. Otherwise p follows the
             * target future, so both branches decide p while the lock is held.
             */
            case 7: {
                final ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) this.argument;
                synchronized (constraintTrackingWorker.n) {
                    if (constraintTrackingWorker.o) {
                        constraintTrackingWorker.p.set(new RetryResult());
                    }
                    else {
                        constraintTrackingWorker.p.setFuture((ListenableResult) this.target);
                    }
                }
                return;
            }
            case 8: {
                ((BundleDispatcher) this.argument).receiver.restore((Bundle) this.target);
                return;
            }
            /**
             * The operation is applied only if it is still pending. It is removed before its final
             * state is applied, so a second run with the same operation does nothing unless it was
             * added twice.
             */
            case 9: {
                final ArrayList pending = (ArrayList) this.target;
                final ContainerOperation operation = (ContainerOperation) this.argument;
                if (pending.contains(operation)) {
                    pending.remove(operation);
                    StringUtils.applyState(operation.fragment.view, operation.finalState);
                }
                return;
            }
            /**
             * Logs the work id under the tracker's tag and then hands the item to the tracker's
             * scheduler.
             */
            case 10: {
                final WorkLogger logger = WorkLogger.get();
                final String tag = DelayedWorkTracker.TAG;
                final WorkItem work = (WorkItem) this.target;
                logger.debug(tag, TextUtil.concat("Scheduling work ", work.id));
                ((DelayedWorkTracker) this.argument).scheduler.schedule(work);
                return;
            }
            /**
             * Runs queued tasks one after another on this runnable until the owner has none left.
             * After 16 tasks it checks on every later task whether the dispatcher wants control
             * back.
             */
            case 12: {
                final BoundedDispatcher owner = (BoundedDispatcher) this.argument;
                final TaskDispatcher dispatcher = owner.dispatcher;
                int count = 0;
                do {
                    try {
                        ((Runnable) this.target).run();
                    }
                    catch (Throwable t) {
                        // A failing task is passed to the exception handler so the loop carries on
                        // with the next task instead of ending.
                        ExceptionHandling.handleException(EmptyContext.INSTANCE, t);
                    }
                    final Runnable next = owner.nextTask();
                    if (next == null) {
                        return;
                    }
                    // Keeping the fetched task in target means a re-dispatch resumes with it. With
                    // 20 queued tasks and dispatch needed, tasks 1 to 16 run here and task 17 runs
                    // when this runnable is dispatched again.
                    this.target = next;
                    // After 16 tasks the worker is handed back if the dispatcher asks for it
                } while (++count < 16 || !dispatcher.isDispatchNeeded());
                // The same runnable, now pointing at the next task, is handed back to the
                // dispatcher together with its owner.
                dispatcher.dispatch(owner, this);
                return;
            }
            case 14: {
                ((ValueConsumer) this.target).accept(this.argument);
                return;
            }
            /**
             * onTaskDone is in finally, so the tracker is told even when the task throws, and the
             * exception still propagates.
             */
            case 15: {
                final CompletionTracker tracker = (CompletionTracker) this.target;
                try {
                    ((Runnable) this.argument).run();
                }
                finally {
                    tracker.onTaskDone();
                }
                return;
            }
            /**
             * Handles a connection result for the client stored under the manager's API key. If
             * that client is no longer in the clients map, the result is ignored.
             */
            case 20: {
                final ConnectionResult j4 = (ConnectionResult) this.target;
                final UpnpManager upnpManager = (UpnpManager) this.argument;
                final RemoteApiClient j5 = (RemoteApiClient) upnpManager.client;
                final ClientConnection pc1 = (ClientConnection) ((ApiManager) upnpManager.apiManager).clients.get((ApiKey) upnpManager.apiKey);
                if (pc1 != null) {
                    // A code of zero marks the connection as up. Any other code is passed to the
                    // client entry's onConnectionFailed as it is.
                    if (j4.i == 0) {
                        upnpManager.connected = true;
                        // For clients needing sign-in, the service call waits for an account
                        // accessor. If case 21 stored one earlier, the call happens here. If not,
                        // case 21 makes it later, because it checks connected.
                        if (j5.requiresSignIn()) {
                            if (upnpManager.connected) {
                                final AccountAccessor accessor = (AccountAccessor) upnpManager.accountAccessor;
                                if (accessor != null) {
                                    j5.getRemoteService(accessor, (Set) upnpManager.scopes);
                                }
                            }
                        }
                        else {
                            // Without sign-in, the client's own scopes and no accessor are used. A
                            // SecurityException disconnects the client and reports a
                            // ConnectionResult with code 10 to the entry.
                            try {
                                j5.getRemoteService(null, j5.getScopes());
                            }
                            catch (SecurityException ex) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", ex);
                                j5.disconnect("Failed to get service from broker.");
                                pc1.onConnectionFailed(new ConnectionResult(10, null, null), null);
                            }
                        }
                    }
                    else {
                        pc1.onConnectionFailed(j4, null);
                    }
                }
                return;
            }
            /**
             * Finishes sign-in. A zero code in the response continues to the account check, and
             * any other code is reported to the callback.
             */
            case 21: {
                final SignInHelper helper = (SignInHelper) this.argument;
                final zak response = (zak) this.target;
                final ConnectionResult connectionResult = response.i;
                if (connectionResult.i == 0) {
                    final zav account = response.j;
                    // A successful response must carry an account; checkNotNull enforces this
                    // before its own result is read.
                    Checks.checkNotNull(account);
                    final ConnectionResult accountResult = account.j;
                    // A failing account result is logged with Log.wtf, reported, and ends the case
                    // after disconnecting the sign-in client itself.
                    if (accountResult.i != 0) {
                        final String s = String.valueOf(accountResult);
                        final Exception e = new Exception();
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(s), e);
                        helper.callback.onSignInFailed(accountResult);
                        helper.signInClient.disconnect();
                        return;
                    }
                    final UpnpManager callback = helper.callback;
                    final IBinder binder = account.i;
                    AccountAccessor accessor;
                    if (binder == null) {
                        accessor = null;
                    }
                    else {
                        // Standard Binder pattern: an in-process implementation of the interface
                        // is used directly, otherwise the binder is wrapped in a proxy for that
                        // descriptor.
                        final IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        if (local instanceof AccountAccessor) {
                            accessor = (AccountAccessor) local;
                        }
                        else {
                            accessor = new AccountAccessorProxy(binder, "com.google.android.gms.common.internal.IAccountAccessor", 1);
                        }
                    }
                    final Set scopes = helper.scopes;
                    // The accessor and scopes are stored on the callback in any case.
                    // getRemoteService is called only if case 20 already marked the connection up,
                    // otherwise case 20 makes that call.
                    if (accessor != null && scopes != null) {
                        callback.accountAccessor = accessor;
                        callback.scopes = scopes;
                        if (callback.connected) {
                            ((RemoteApiClient) callback.client).getRemoteService(accessor, scopes);
                        }
                    }
                    else {
                        // A missing accessor or missing scopes is reported as a failure with code
                        // 4.
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        callback.onSignInFailed(new ConnectionResult(4, null, null));
                    }
                }
                else {
                    helper.callback.onSignInFailed(connectionResult);
                }
                // Every path that gets this far, success or failure, disconnects the sign-in
                // client.
                helper.signInClient.disconnect();
                return;
            }
            /**
             * Builds the request through the loader's a and b fields and passes it to c. A
             * RemoteException is logged and not rethrown.
             */
            case 22: {
                final AdLoader adLoader2 = (AdLoader) this.target;
                final zzeh request = (zzeh) this.argument;
                try {
                    adLoader2.c.zze(adLoader2.a.zza(adLoader2.b, request));
                }
                catch (RemoteException e) {
                    zzo.zzg("Failed to load ad.", e);
                }
                return;
            }
            /**
             * An IllegalStateException from loading is sent to the error reporter under the
             * "AdManagerAdView.loadAd" key instead of propagating.
             */
            case 23: {
                final AdManagerAdView adManagerAdView = (AdManagerAdView) this.target;
                final AdRequest request = (AdManagerAdRequest) this.argument;
                try {
                    adManagerAdView.h.zzg(request.zza());
                }
                catch (IllegalStateException e) {
                    ErrorReporter.get(adManagerAdView.getContext()).report("AdManagerAdView.loadAd", e);
                }
                return;
            }
            case 24: {
                enqueueFirst();
                return;
            }
            /**
             * Wraps the payload in a Server event, queues it with code 25 and flushes the queue
             * right away.
             */
            case 25: {
                final EventBridge bridge = (EventBridge) this.target;
                final EventPayload payload = (EventPayload) this.argument;
                final EventOwner owner = (EventOwner) bridge.owner;
                final Server h3 = new Server(payload);
                final EventQueue queue = owner.core.eventQueue;
                queue.enqueue(25, h3);
                queue.flush();
                return;
            }
            case 26: {
                notifyListenerChange();
                return;
            }
            case 27: {
                final EventBridge bridge = (EventBridge) this.target;
                final EventListener listener = (EventListener) this.argument;
                ((EventOwner) bridge.owner).core.listeners.add(listener);
                return;
            }
            /**
             * If the thread is interrupted while putting, the request is not queued. The interrupt
             * flag is set again so code further up still sees it.
             */
            case 28: {
                try {
                    ((RequestWorker) this.argument).queue.put((QueuedRequest) this.target);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            /**
             * Removes the loading view only if it still has a parent, since a view without one is
             * not attached. A RuntimeException from the removal is logged, and loadingView is
             * cleared in every case.
             */
            default: {
                final LoadingPanel panel = (LoadingPanel) this.target;
                final View view = (View) this.argument;
                Log.i("HsdpLoadingPanel", "hideLoading");
                try {
                    if (view.getParent() != null) {
                        panel.windowManager.removeView(view);
                    }
                }
                catch (RuntimeException e) {
                    Log.e("HsdpLoadingPanel", "Error removing view from WindowManager", e);
                }
                panel.loadingView = null;
                return;
            }
    
    /**
     * Only mode 0 gets a custom string: the simple class name with one helper entry holding the
     * result future appended at the helper's tail. All other modes use Object.toString.
     */
    @Override
    public final String toString() {
        if (this.mode != 0) {
            return super.toString();
        }
        final StringHelper helper = new StringHelper(SwitchableRunnable.class.getSimpleName());
        final ResultFuture result = (ResultFuture) this.argument;
        final HelperEntry entry = new HelperEntry(3, false);
        ((HelperEntry) helper.tail).next = entry;
        helper.tail = entry;
        entry.value = result;
        return helper.toString();
    }

    /**
     * Builds a mode 9 runnable whose target is the pending list and whose argument is the
     * operation that case 9 applies.
     */
    public SwitchableRunnable(final EffectsController controller, final ArrayList target, final ContainerOperation argument) {
        this.mode = 9;
        this.target = target;
        this.argument = argument;
    }

// Mode 13: the body of androidx PreferenceFragmentCompat.scrollToPreference(key).
            case 13: {
                final String key = (String) this.target;
                final PreferenceFragmentCompat fragment = (MainFragment) this.argument;
                final androidx.recyclerview.widget.g adapter = fragment.e0.s;
                if (!(adapter instanceof PreferenceGroupAdapter)) {
                    if (adapter != null) {
                        DebugLog.fail("Adapter must implement PreferencePositionCallback");
                    }
                    return;
                }
                // A position of -1 means the adapter has no row for the key yet. Any other value
                // scrolls straight to that row.
                final int position = ((PreferenceGroupAdapter) adapter).k(key);
                final RecyclerView e0 = fragment.e0;
                if (position != -1) {
                    e0.b0(position);
                    return;
                }
                // When the key is not found, nothing scrolls now. Instead a
                // ScrollToPreferenceObserver holding the adapter, the list and the key is
                // registered on the adapter.
                final ScrollToPreferenceObserver observer = new ScrollToPreferenceObserver(adapter, e0, key);
                adapter.a.registerObserver(observer);
                return;
            }
