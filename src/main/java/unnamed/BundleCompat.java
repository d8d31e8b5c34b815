package unnamed;

import android.os.Bundle;

public abstract class BundleCompat {
    public static <T> T getParcelableCompat(Bundle bundle, String str, Class<T> cls) {
        // The typed getParcelable(String, Class) exists only from API 33 on.
        return bundle.getParcelable(str, cls);
    }
}
