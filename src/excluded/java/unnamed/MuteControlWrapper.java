/*
 * Wraps a RemoteMuteApi so any failure while reading or setting the mute state surfaces as a
 * RemoteApiException.
 */
package unnamed;

public final class MuteControlWrapper {

    public final RemoteMuteApi wrapped;
    public MuteControlWrapper(RemoteMuteApi remoteMute) {
        wrapped = remoteMute;
    }

    // isMuted

    public final boolean isMuted() throws RemoteApiException {
        try {
            return wrapped.isMuted();
        } catch (Throwable th) {
            // Catching Throwable wraps errors and runtime exceptions too, passing the original to
            // the new exception.
            throw new RemoteApiException(th);
        }
    }

    // setMuted

    public final void setMuted(boolean z) throws RemoteApiException {
        try {
            wrapped.setMuted(z);
        } catch (Throwable th) {
            throw new RemoteApiException(th);
        }
    }
}
