/*
 * Timer task with two jobs picked by the constructor used. Mode 0 dismisses an alert dialog,
 * cancels its timer and then calls the optional callback. Mode 1 removes the
 * "omidJsSessionService" web message listener from the session's WebView, posts the host's session
 * listener to a handler, and cancels the timer. Cancelling the Timer from inside run makes this
 * the timer's last execution, so the task does not fire again.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Handler;
import android.webkit.WebView;

import com.google.android.gms.ads.internal.overlay.zzm;
import com.google.android.gms.ads.internal.util.zzs;

import j$.util.Objects;

import java.util.Timer;
import java.util.TimerTask;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class SessionTimerTask extends TimerTask {
    public final Object target;
    public final Timer timer;
    public final Object argument;
    @Override
    public final void run() {
        switch(mode){
            case 0:
                final AlertDialog dialog = (AlertDialog) this.target;
                final zzm callback = (zzm) this.argument;
                dialog.dismiss();
                timer.cancel();
                if (callback != null) {
                    callback.zza();
                }
                return;
            default:
                final WebView webView = ((WebViewSession) this.argument).webView;
                int loadMarker = ProviderLookup.loadMarker;
                // If the message-listener feature is unsupported this throws before anything
                // changes, and the timer is not cancelled.
                if (!FeatureSupport.MESSAGE_LISTENER.isSupported()) {
                    throw FeatureSupport.unsupported();
                }
                ((WebViewProviderBoundaryInterface) ProviderLookup.adapterFor(webView).boundary).removeWebMessageListener("omidJsSessionService");
                SessionListener listener = ((SessionHost) ((ViewHolderAdapter) target).target).listener;
                Handler handler = zzs.zza;
                // A null listener fails here on the timer thread rather than later on the
                // handler's thread.
                Objects.requireNonNull(listener);
                handler.post(new ListenerTask(listener, 0));
                timer.cancel();
                return;
        }
    }
    public SessionTimerTask(OverlayDialogHost host, AlertDialog dialog, Timer t, zzm callback){
        super();
        this.mode = 0;
        this.target = dialog;
        this.timer = t;
        this.argument = callback;
    }
    public final int mode;
    public SessionTimerTask(WebViewSession session, ViewHolderAdapter adapter, Timer t){
        super();
        this.mode = 1;
        this.target = adapter;
        this.timer = t;
        // A null session fails at construction instead of when the timer fires.
        this.argument = Objects.requireNonNull(session);
    }

}
