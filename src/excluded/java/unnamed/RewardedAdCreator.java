/*
 * Produces a rewarded ad for one context, ad unit and request in one of three ways: a zzfm
 * placeholder, a remote creator looked up through zzs.zza by implementation class name, or a
 * supplied zzco client. The remote path returns the in-process object when there is one and a
 * Binder proxy otherwise.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzaw;
import com.google.android.gms.ads.internal.client.zzco;
import com.google.android.gms.ads.internal.client.zzfm;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.client.zzr;
import com.google.android.gms.ads.internal.util.client.zzs;

public final class RewardedAdCreator extends RewardCreatorBase {
   public final Context context;
   public final String adUnitId;
   public final AdRequestInfo adRequest;

   /**
    * The parent argument is not kept; only the context, ad unit id and request are stored.
    */
   public RewardedAdCreator(zzaw parent, Context context, String adUnitId, AdRequestInfo adRequest) {
       this.context = context;
       this.adUnitId = adUnitId;
       this.adRequest = adRequest;
   }

   @Override
   public final Object createPlaceholder() {
      zzaw.a(this.context, "rewarded");
      return new zzfm();
   }

   @Override
   public final Object createRewardedAd() {
      String adUnitId = this.adUnitId;
      AdRequestInfo adRequest = this.adRequest;
      Context ctx = this.context;
      WrappedObject context = new WrappedObject(ctx);
      try {
            IBinder binder = ((RewardedAdCreatorInterface) zzs.zza(ctx,
                    "com.google.android.gms.ads.rewarded.ChimeraRewardedAdCreatorImpl",
                    RewardedCreatorFactory.INSTANCE)).newRewardedAd(context, adUnitId, adRequest, 262180000);
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the real object when the binder lives in this process,
            // so calls skip IPC; a remote binder is wrapped in RewardedAdProxy instead.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.rewarded.client.IRewardedAd");
            if (localInterface instanceof RewardedAdInterface) {
                return (RewardedAdInterface) localInterface;
            }
            return new RewardedAdProxy(binder);
      } catch (zzr | RemoteException e) {
         // Load and remote-call failures are logged and turned into null, the same result as a
         // null binder, so callers must handle null.
         zzo.zzl("#007 Could not call remote method.", e);
         return null;
      }
   }

   @Override
   public final Object createRewardedAdWithClient(zzco client) {
      WrappedObject context = new WrappedObject(this.context);
      AdRequestInfo adRequest = this.adRequest;
      return client.zzk(context, this.adUnitId, adRequest, 262180000);
   }
}
