/*
 * Handler that, on message 1, checks service availability against the client version and posts an
 * error notification for a few status codes. It runs on the creating thread's looper, or on the
 * main looper when that thread has none.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public final class GoogleApiErrorHandler extends BaseHandler {
    public final ApiAvailability availability;
    public final Context appContext;

    public GoogleApiErrorHandler(ApiAvailability availability, Context context) {
        // Looper.myLooper() is null on threads without a looper, so the main looper is the
        // fallback.
        super((Looper.myLooper() == null) ? Looper.getMainLooper() : Looper.myLooper());
        this.availability = availability;
        // Keeps the application context rather than the caller's, which may be an activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message msg) {
        int n;
        // Only message 1 falls through to the check below; any other what value is logged and
        // dropped.
        switch (msg.what) {
            default: {
                Log.w("GoogleApiAvailability", new StringBuilder(50).append("Don't know how to handle this message: ").append(msg.what).toString());
                return;
            }
            case 1:
        }
        Context context = this.appContext;
        ApiAvailability googleApiAvailability = this.availability;
        n = googleApiAvailability.checkAvailability(context, ApiConstants.CLIENT_VERSION);
        int statusCode = ServiceStatus.code;
        // Only statuses 1, 2, 3 and 9 produce a notification; every other result returns here.
        if (n != 1 && n != 2 && n != 3 && n != 9) {
            return;
        }
        Context context2 = context;
        int n2 = n;
        Intent intent = googleApiAvailability.getErrorResolutionIntent(n2, context2, "");
        // A null resolution intent still gives a notification, just without a PendingIntent.
        googleApiAvailability.showErrorNotification(context2, n2, intent != null ? PendingIntent.getActivity(context2, 0, intent, 201326592) : null);
    }
}
