package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallalio.android.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity, launched as Android does, stops at the signature check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theUnsignedAppClosesAndItsServiceStopsAtTheCheck() throws Exception {
        Start.Launch launch = Start.launch();
        assertTrue(launch.activity instanceof MainActivity);
        assertTrue(launch.activity.isFinishing());
        assertFalse(launch.shown);
        assertEquals(1, launch.services.size());
        USBCameraService service = (USBCameraService) launch.services.get(0).get();
        // onCreate returned before the USB monitor and the wake lock were made.
        assertNull(service.deviceManager);
        assertNull(service.wakeLock);
    }
}
