/*
 * Callback that notifies the owner bridge's callback target if the bridge has one. The type given
 * at construction picks a switch branch, but all four branches run the same null check and notify
 * call.
 */
package unnamed;

public final class ServiceCallback implements Callback {
    public final AdBridge owner;
    public final int type;

    public ServiceCallback(final AdBridge adBridge, final int type) {
        this.type = type;
        this.owner = adBridge;
    }

    @Override
    public final void onCallback() {
        AdBridge bridge = this.owner;
        switch(this.type) {
            case 0:
                // When getCallbackTarget returns null, the callback does nothing for any type.
                if(bridge.getCallbackTarget() != null)
                    bridge.getCallbackTarget().notifyCallback();
            return;
            case 1:
                if(bridge.getCallbackTarget() != null)
                    bridge.getCallbackTarget().notifyCallback();
                return;
            case 2:
                if(bridge.getCallbackTarget() != null)
                    bridge.getCallbackTarget().notifyCallback();
                return;
            default:
                if(bridge.getCallbackTarget() != null)
                    bridge.getCallbackTarget().notifyCallback();
        }
    }
}
