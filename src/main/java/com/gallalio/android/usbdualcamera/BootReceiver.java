package com.gallalio.android.usbdualcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {

    }

    /**
     * After boot, with start_service_on_boot on, hands the work to BootDelayService, which waits
     * startup_delay seconds and then starts the camera service.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_service_on_boot", false))
            JobIntentService.enqueueWork(context, BootDelayService.class, 1, intent);
    }
}
