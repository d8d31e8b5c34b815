package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** M1: the main screen opens with the service started and bound. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenOpensWithTheServiceBound() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.waitFor(() -> activity.cameraService != null, 2000);
        assertSame(service, activity.cameraService);
    }
}
