package com.gallalio.android.usbdualcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {

    }

    /**
     * Ignores every broadcast; no work starts here.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
