package unnamed;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import j$.util.Objects;

public abstract class BackInvokedCompat {

  /** Returns an appropriate dispatcher (or similar) for a view in a hierarchy. */
  public static OnBackInvokedDispatcher findDispatcher(View view) {
        return view.findOnBackInvokedDispatcher();
  }

  /**
   * Wraps <var>callback</var> in a suitable {@link OnBackInvokedCallback} instance for use with
   * {@link #registerCallback} and {@link #unregisterCallback}.
   */
  public static OnBackInvokedCallback wrapCallback(Runnable callback) {
    Objects.requireNonNull(callback);
    return new CallbackWrapper(3, callback);
  }

  /**
   * The interfaces passed into this function (and its siblings below) are those created by {@link
   * #wrapCallback}. The <var>dispatcher</var> should be one returned by {@link #findDispatcher}.
   */
  public static void registerCallback(Object dispatcher, Object callback) {
    ((OnBackInvokedDispatcher) dispatcher)
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, (OnBackInvokedCallback) callback);
  }

  /** See {@link #registerCallback}. */
  public static void unregisterCallback(Object dispatcher, Object callback) {
    ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
  }

}
