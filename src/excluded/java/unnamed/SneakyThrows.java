// Library helpers of unnamed.SneakyThrows (GMS, Tink and protobuf throw helpers: RemoteException, prefixed, wrapped, checked, GeneralSecurityException, and the sneaky rethrow), which no app code calls; moved out of the build unchanged.
import android.os.RemoteException;
import java.security.GeneralSecurityException;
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

    public static void throwWithPrefix(Object obj, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        // A null obj is appended as "null".
        sb.append(obj);
        throw new RuntimeException(sb.toString());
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
