/*
 * Binder object holding a type string and an amount, returning one of them per transaction code,
 * and equal to another when both values match.
 */
package unnamed;

import android.os.Parcel;

public final class RewardItem2 extends BinderBase {
  public final String type;
  public final int amount;

  public RewardItem2(String type, int amount) {
    super("com.google.android.gms.ads.internal.reward.client.IRewardItem");
    this.type = type;
    this.amount = amount;
  }

  /**
   * Code 1 replies with type and code 2 with amount, each after the no-exception header the reader
   * expects first; any other code returns false as unhandled.
   */
  @Override
  public final boolean onTransact(int code, Parcel parcel1, Parcel parcel2) {
    switch(code) {
      case 1:
        parcel2.writeNoException();
        parcel2.writeString(this.type);
        return true;
      case 2:
        parcel2.writeNoException();
        parcel2.writeInt(this.amount);
        return true;
    }
    return false;
  }

  @Override
  public final boolean equals(Object obj) {
    boolean z = false;

    if (!(obj instanceof RewardItem2)) {
      return false;
    }
    RewardItem2 x1 = (RewardItem2) obj;

    if (b40.g(this.type, x1.type)) {
      int y1 = this.amount;
      int y2 = x1.amount;
      if (b40.g(y1, y2)) {
        z = true;
      }
    }
    return z;
  }
}
