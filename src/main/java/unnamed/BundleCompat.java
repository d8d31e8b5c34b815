/*
 * Reads a typed Parcelable from a Bundle: the class-checked getter is used on API 33 and later,
 * and older versions cast the untyped result with Class.cast, which lets null through.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;

public abstract class BundleCompat {
    public static <T> T getParcelableCompat(Bundle bundle, String str, Class<T> cls) {
        if (Build.VERSION.SDK_INT >= 33) {
            return bundle.getParcelable(str, cls);
        }
        return cls.cast(bundle.getParcelable(str));
    }
}
