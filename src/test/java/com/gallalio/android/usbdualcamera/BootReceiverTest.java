/*
 * Sends ACTION_BOOT_COMPLETED twice: with default preferences no job is scheduled, and with
 * start_service_on_boot and a one-second startup_delay a BootDelayService job is. The job's work
 * is then run by hand and timed, and the camera service start is only expected once the delay
 * service has been destroyed.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** After boot, with start_service_on_boot, BootDelayService waits startup_delay and starts the service. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheServiceAfterTheStartupDelay() {
        Context app = TestHost.app();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Default preferences leave start_service_on_boot off, so the first boot schedules
        // nothing.
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("start_service_on_boot", true).putString("startup_delay", "1").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(BootDelayService.class.getName(), job.getService().getClassName());

        // The job runs as the scheduler runs it: the work, then the service ends.
        ServiceController<BootDelayService> delay = Robolectric.buildService(BootDelayService.class).create();
        long start = System.currentTimeMillis();
        delay.get().onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        // No service has been started while onHandleWork ran; the start only appears after destroy
        // and an idle main looper.
        assertNull(shadowOf(TestHost.app()).peekNextStartedService());
        delay.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(USBCameraService.class.getName(), shadowOf(TestHost.app()).getNextStartedService().getComponent().getClassName());
        // Clears the job the second broadcast scheduled.
        jobs.cancelAll();
    }
}
