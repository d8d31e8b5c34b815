/*
 * Callback receiving either an error code string or the generated signals object.
 */
package unnamed;

import com.google.android.gms.ads.nonagon.signalgeneration.zzbc;

public interface SignalCallback {
  void onSignalError(String errorCode);

  void onSignalsGenerated(zzbc signals);
}
