package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** V2: a stand-in camera attached is opened and streams; detached, it is closed. */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {

    @Test
    public void attachedCameraOpensAndStreamsAndDetachCloses() {
        USBCameraService service = TestHost.startService();
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        assertTrue(TestHost.waitFor(() -> service.previewWidth > 0, 10000));
        TestHost.unplug(camera);
        assertTrue(TestHost.waitFor(() -> service.primaryCamera == null, 10000));
    }
}
