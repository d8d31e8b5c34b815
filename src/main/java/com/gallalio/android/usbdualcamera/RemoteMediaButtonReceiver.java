/*
 * Forwards system media-button broadcasts inside the app. The KeyEvent extra is copied onto a new
 * intent with an app-specific action and sent through LocalBroadcastManager, so only in-process
 * receivers see it. Other actions, and media-button intents without a key event, are ignored.
 */
package com.gallalio.android.usbdualcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RemoteMediaButtonReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent receivedIntent) {
        if ("android.intent.action.MEDIA_BUTTON".equals(receivedIntent.getAction())) {
            KeyEvent keyEvent = (KeyEvent) receivedIntent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            if (keyEvent != null) {
                Intent sendIntent = new Intent();
                sendIntent.putExtra("android.intent.extra.KEY_EVENT", keyEvent);
                sendIntent.setAction("_com.gallalio.android.usbdualcamera_ACTION_MEDIA_BUTTON_EVENT");
                LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
            }
        }
    }
}
