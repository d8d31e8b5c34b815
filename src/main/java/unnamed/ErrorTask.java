package unnamed;

import com.gallalio.android.RTMPPublisher.IStatusCallback;

/**
 * A push publisher's native error, handled on the main thread, picked by kind. Kind 0: codes 1 and
 * 4 from CompositeBridge.onError (the connection could not be made): the native session is
 * stopped, any reconnect is given up, and the status callback hears onLiveConnectFailed.
 */
public final class ErrorTask implements Runnable {
    public final CompositeBridge bridge;
    public final int errorCode;
    public final int kind;

    public ErrorTask(CompositeBridge bridge, int errorCode, int kind) {
        this.bridge = bridge;
        this.errorCode = errorCode;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                LivePublisher publisher = (LivePublisher) this.bridge.delegate;
                publisher.stop();
                publisher.restarting = false;
                IStatusCallback callback = publisher.callbackRef == null ? null : publisher.callbackRef.get();
                if (callback != null) {
                    callback.onLiveConnectFailed(publisher);
                }
                return;
            }
            default:
                return;
        }
    }
}
