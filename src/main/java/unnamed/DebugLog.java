package unnamed;

import android.util.Log;

/**
 * Logs a refused call where the views skip it instead of throwing.
 */
public final class DebugLog {

    public static void invalidArgument() {
        Log.w("DebugLog", "invalid argument", new IllegalArgumentException());
    }
}
