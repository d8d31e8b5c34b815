/*
 * Stream callback that forwards outcomes to a ListenerHolder. Command results become errors, and a
 * ready stream becomes a StreamResponse wrapping an auto-closing input stream over the file
 * descriptor.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.ads.internal.util.zzba;
import com.google.android.gms.internal.ads.zzcbv;

/**
 * A stream request callback which invokes the given {@link ListenerHolder}.
 */
public final class StreamCallbackListener extends StreamCallbackBase {
    public final zzcbv config;
    public final ListenerHolder listener;

    public StreamCallbackListener(ListenerHolder listener, zzcbv bootChain) {
        this.listener = listener;
        this.config = bootChain;
    }

    @Override
    public void onCommandResult(zzba zzba1) {
        listener.setError(zzba1.zzb());
    }

    @Override
    public void onStreamReady(ParcelFileDescriptor payload, zzcbv config) {
        StreamResponse response = new StreamResponse(new ParcelFileDescriptor.AutoCloseInputStream(payload), config);
        listener.setResult(response);
    }

    @Override
    public void onStreamReady(ParcelFileDescriptor payload) {
        // With no config argument, the config stored at construction is attached instead.
        StreamResponse response = new StreamResponse(new ParcelFileDescriptor.AutoCloseInputStream(payload), config);
        listener.setResult(response);
    }
}
