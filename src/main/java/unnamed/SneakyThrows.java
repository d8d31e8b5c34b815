package unnamed;

import android.os.RemoteException;
import android.view.WindowManager;

import java.security.GeneralSecurityException;

public final class SneakyThrows {
    /**
     * Throws a checked exception without declaring it.
     */
    public static void throwRemoteException() {
        try {
            throw new RemoteException();
        } catch (Throwable e) {
            // rethrow never returns. The throw only satisfies the compiler.
            throw rethrow(e);
        }
    }

    /**
     * This field exists only from API 28, so callers must check the SDK level first.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams,
                                                    int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    public static void throwWithPrefix(Object obj, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        // A null obj is appended as "null".
        sb.append(obj);
        throw new RuntimeException(sb.toString());
    }

    public static void throwRuntime(String msg) {
        throw new RuntimeException(msg);
    }

    public static void throwWrapped(Throwable th) {
        throw new WrappedException(th);
    }

    public static void throwChecked() throws CheckedException {
        throw new CheckedException();
    }

    public static void throwGeneralSecurity(String msg) {
        try {
            throw new GeneralSecurityException(msg);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void throwCheckedMessage(String msg) {
        try {
            throw new CheckedMessageException(msg);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Throws any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
