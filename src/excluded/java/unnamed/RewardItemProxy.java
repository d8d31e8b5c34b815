/*
 * Calls a remote reward-item Binder interface, reading the reward type as a string with
 * transaction 1 and the amount as an int with transaction 2, recycling each reply parcel after the
 * read.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class RewardItemProxy extends BaseBinderProxy implements RewardItemInterface {
   public RewardItemProxy(IBinder binder) {
      super(binder, "com.google.android.gms.ads.internal.rewarded.client.IRewardItem");
   }

   @Override
   public final String getType() {
      Parcel reply = this.transactAndRead(this.obtainRequest(), 1);
      String type = reply.readString();
      reply.recycle();
      return type;
   }

   @Override
   public final int getAmount() {
      Parcel reply = this.transactAndRead(this.obtainRequest(), 2);
      int amount = reply.readInt();
      reply.recycle();
      return amount;
   }
}
