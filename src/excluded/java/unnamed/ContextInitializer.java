/*
 * Shows an ad through the adapter held by the factory: the adapter is cast to a mute-control
 * wrapper, the mute flag is applied, and the delegate is asked to show with the context wrapped in
 * a handle. The mode fixed at construction picks the show call, and every mode returns the same
 * config.
 */
package unnamed;

import android.content.Context;

public final class ContextInitializer implements AdPresenter {
    public final  NativeAdRequestHolder factory;
    public final  ResponseConfig config;
    @Override
    public final void present(    boolean z,    Context context,     PresentCallback callback) throws PresentException {
        // Mode 0 calls show; every other value calls showAlternate, with otherwise identical
        // steps.
        switch(mode){
            case 0:
                try {
                    MuteControlWrapper m = (MuteControlWrapper) factory.adapter;
                    m.setMuted(z);
                    try {
                        m.delegate.show(new ContextHandle(context));
                    } catch (Throwable e) {
                        throw new RemoteApiException(e);
                    }
                } catch (RemoteApiException remoteException) {
                    // Any throwable from the delegate is wrapped and then unwrapped here, so the
                    // PresentException's cause is the delegate's original throwable; a failed cast
                    // on the adapter is not converted this way and propagates as is.
                    throw new PresentException(remoteException.getCause());
                }
                return;
            default:
                try {
                    MuteControlWrapper m = (MuteControlWrapper) factory.adapter;
                    m.setMuted(z);
                    try {
                        m.delegate.showAlternate(new ContextHandle(context));
                    } catch (Throwable e) {
                        throw new RemoteApiException(e);
                    }
                } catch (RemoteApiException remoteException) {
                    throw new PresentException(remoteException.getCause());
                }
        }
    }

    @Override
    public final  ResponseConfig getConfig() {
        switch(mode){
            default:
                return config;
        }
    }
    public final int mode;
    public ContextInitializer( MessageParser parser, NativeAdRequestHolder factory, ResponseConfig config,int mode) {
        this.mode=mode;
        this.factory=factory;
        this.config = config;
    }
}
