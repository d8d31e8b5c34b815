/*
 * Callback that receives an integer error code and a message string.
 */
package com.gallalio.android.USBVideo;

public interface IErrorCallback {
    void onError(final int error, final String message);
}
