/*
 * Callbacks for open and close events, plus one that receives a zzm object.
 */
package unnamed;

import com.google.android.gms.ads.internal.client.zzm;

public interface RecordingListener
{
    void onOpened();

    void onClosed();

    void onAdEvent(zzm p0);
}
