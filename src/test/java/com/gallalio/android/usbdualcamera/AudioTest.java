package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import unnamed.CameraRecorder;

/** V8, M12: the USB audio device feeds recording and streams; the audio menu's mix and routing. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void usbAudioKeepsFlowingIntoTheRecordingsCodec() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // The codec's input buffers hold 512 bytes, less than the 2048 the recorder collects.
        AtomicInteger audioInputs = new AtomicInteger();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            audioInputs.incrementAndGet();
            out.put(in);
        }));
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.usbAudio != null && service.previewWidth > 0, 10000));
        service.toggleMotionRecording();
        assertTrue(service.isRecording());
        assertTrue(TestHost.waitFor(() -> audioInputs.get() > 5, 5000));
        int seen = audioInputs.get();
        assertTrue(TestHost.waitFor(() -> audioInputs.get() > seen + 20, 5000));
        CameraRecorder recorder = service.recorder;
        service.stopRecording(true);
        assertTrue(TestHost.waitFor(() -> recorder.state == null, 5000));
    }
}
