/*
 * Checks two system entry points into the app. A USB-attach intent must make UsbIntentReceiver
 * open MainActivity and finish. Headset-hook presses broadcast to RemoteMediaButtonReceiver must
 * start and then stop recording in the running service. The second test first registers
 * pass-through encoders and waits for a camera, since recording needs both.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import unnamed.CameraRecorder;

/** The USB attach activity and the media buttons. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends TestHost {

    @Test
    public void attachedCameraOpensTheMainScreen() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, TestHost.camera("Cam A"));
        // Only create() is run: the receiver starts MainActivity and finishes inside onCreate.
        UsbIntentReceiver receiver = Robolectric.buildActivity(UsbIntentReceiver.class, attached).create().get();
        Intent started = shadowOf(receiver).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void headsetHookTogglesRecording() {
        // Written and committed before the service starts, so the setting is in place when the
        // buttons arrive.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("media_button_control", "1").commit();
        // Input and output buffers of 1 << 21 = 2,097,152 bytes; the lambda copies each input to
        // output unchanged.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, codec);
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        // Waits up to 10 s for the plugged camera to become the primary one, then for the
        // service's worker to settle.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null, 10000));
        assertTrue(TestHost.workerDone(service));

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(TestHost.waitFor(service::isRecording, 5000));
        // Kept before the second press so the stop is checked on the recorder that was running.
        CameraRecorder recorder = service.recorder;
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(TestHost.waitFor(() -> !service.isRecording() && recorder.state == null, 5000));
    }

    /** A media button pressed and released, as the system hands it to the manifest's receiver. */
    private static void press(int keyCode) {
        // Down then up, each as its own broadcast.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The explicit class sends the intent straight to that receiver.
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(TestHost.app(), RemoteMediaButtonReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            TestHost.app().sendBroadcast(button);
        }
    }
}
