package com.gallalio.android.USBAudio;

/**
 * Error callback of a USBAudio handle. The app only ever clears it (passes null), so it declares
 * no method.
 */
public interface IErrorCallback {
}
