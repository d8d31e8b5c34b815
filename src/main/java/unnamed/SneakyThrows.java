/*
 * Static helpers: one sets a window's display-cutout mode on given params, the other always throws
 * RuntimeException.
 */
package unnamed;

import android.view.WindowManager;

public final class SneakyThrows {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams,
                                                    int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    public static void throwRuntime(String msg) {
        throw new RuntimeException(msg);
    }
}
