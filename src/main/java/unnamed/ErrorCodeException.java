/*
 * IOException that carries an integer error code alongside the usual message and cause; the
 * no-argument constructor uses code 2008, and the others take the code from the caller.
 */
package unnamed;

import java.io.IOException;

public class ErrorCodeException extends IOException {

    public final int errorCode;

    public ErrorCodeException() {
        this.errorCode = 2008;
    }

    public ErrorCodeException(String str, int i) {
        super(str);
        this.errorCode = i;
    }

    public ErrorCodeException(String str, Exception exc, int i) {
        super(str, exc);
        this.errorCode = i;
    }

    public ErrorCodeException(int i, Exception exc) {
        super(exc);
        this.errorCode = i;
    }
}
