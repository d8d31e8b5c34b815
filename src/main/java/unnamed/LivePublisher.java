package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.gallalio.android.RTMPPublisher.IErrorCallback;
import com.gallalio.android.RTMPPublisher.IStatusCallback;

import java.lang.ref.WeakReference;

/**
 * Base of the push publishers (RTMPPublisher, SRTPublisher): the push URL, the publishing and
 * restarting flags, a main-thread handler, the native error callback and the status callback.
 */
public abstract class LivePublisher {
    public String url;
    public boolean publishing;
    public boolean restarting;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Handed to the native side by the subclass constructor: its errors reach ErrorTask and BridgeTask. */
    public IErrorCallback errorCallback = new CompositeBridge(1, this);
    public WeakReference<IStatusCallback> callbackRef;

    /** Starts again with the last URL and parameters. */
    public abstract void restart();

    public abstract boolean isRunning();

    /** After a start, on the main thread: the status callback hears onLiveConnected while the native session runs. */
    public final void reportConnected() {
        IStatusCallback callback = callbackRef == null ? null : callbackRef.get();
        if (callback != null && isRunning()) {
            callback.onLiveConnected(this);
        }
    }

    /** Stops the native session only; the flags and the handler queue stay as they are. */
    public abstract void stop();
}
