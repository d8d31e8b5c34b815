package com.gallalio.android.RTMPPublisher;

/**
 * Errors of a publisher's native side, as a code: 1 and 4 end the attempt, 3 is a lost
 * connection.
 */
public interface IErrorCallback {
    void onError(int errorCode);
}
