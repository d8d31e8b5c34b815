package unnamed;

import android.os.Build;

/** Utility for checking the Android SDK version of the current runtime. */
public abstract class SdkVersionCheck {

  /** True, if the current runtime has an SDK version >= 28 (P / Pie). */
  public static final boolean isApi28OrHigher = Build.VERSION.SDK_INT >= 28;

}
