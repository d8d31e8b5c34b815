/*
 * Delays queued boot work by sleeping for the startup_delay preference, in seconds, on the
 * JobIntentService worker thread, and on destruction posts a UpnpCleanupTask to a Handler created
 * with the service.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import unnamed.AppUtils;
import unnamed.UpnpCleanupTask;

public final class BootDelayService extends JobIntentService {

    @Override
    public final void onHandleWork(Intent intent) {
        // The preference is stored as a string and parsed with 0 as the default; e.g. "5" sleeps
        // 5000 ms, and 0 or less skips the wait.
        final int delay = AppUtils.parseIntOrDefault(0, PreferenceManager.getDefaultSharedPreferences(this).getString("startup_delay","0"));
        if(delay > 0) {
            try {
                Thread.sleep((long) delay * 1000L);
            }catch (Exception ignored){}
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        handler.post(new UpnpCleanupTask(1, this));
    }

    public final Handler handler = new Handler();
}
