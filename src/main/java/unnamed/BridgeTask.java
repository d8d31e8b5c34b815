package unnamed;

import com.gallalio.android.RTMPPublisher.IStatusCallback;

/**
 * A push publisher's reconnect steps, run on the main thread, picked by kind; bridge.delegate is
 * the LivePublisher. Kind 2: code 3 from CompositeBridge.onError (the connection was lost): the
 * native session is stopped, restarting is set, the status callback hears
 * onLivePrepareReconnect, and kind 3 is posted to the publisher's handler after
 * RECONNECT_DELAY_MS. Kind 3: unless a stop cleared restarting (and the handler queue) meanwhile,
 * the callback hears onLiveWillReconnecting and the publisher restarts with its last URL, then
 * onLiveConnected once it runs; a failed attempt comes back as an error code of its own.
 */
public final class BridgeTask implements Runnable {
    public static final long RECONNECT_DELAY_MS = 2000L;
    public final int kind;
    public final CompositeBridge bridge;

    public BridgeTask(int kind, CompositeBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        LivePublisher publisher = (LivePublisher) this.bridge.delegate;
        IStatusCallback callback = publisher.callbackRef == null ? null : publisher.callbackRef.get();
        switch (this.kind) {
            case 2:
                publisher.stop();
                publisher.restarting = true;
                if (callback != null) {
                    callback.onLivePrepareReconnect(publisher);
                }
                publisher.handler.postDelayed(new BridgeTask(3, this.bridge), RECONNECT_DELAY_MS);
                return;
            case 3:
                if (!publisher.restarting) {
                    return;
                }
                if (callback != null) {
                    callback.onLiveWillReconnecting(publisher);
                }
                publisher.restarting = false;
                publisher.restart();
                publisher.reportConnected();
                return;
            default:
                return;
        }
    }
}
