/*
 * Runs the service with USB cameras from TestHost and Robolectric's codec, audio record and audio
 * manager shadows. Recording must keep feeding the AAC encoder, from USB audio or, for a camera
 * without audio, from the microphone. The microphone mix, the mix volumes and the picked input
 * must survive a replug and a service restart. The audio format picked in its dialog must be the
 * one used after the restart, and the picked output device must be set on each playback track.
 * Each test registers its encoders before starting the service and waits for the worker before
 * recording.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioTrack;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppUtils;
import unnamed.CameraRecorder;

/** The USB audio device feeds recording and streams; the audio menu's mix and routing. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest extends TestHost {

    /**
     * A fixed value the test's microphone source writes into every sample, so the audio encoder's
     * input can be scanned for microphone data by exact match.
     */
    private static final short MIC_SAMPLE = 0x1234;

    /** A user's drag: only those reach the service. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not flag the change as coming from the user; calling the listener
        // with fromUser true does, and only such changes reach the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** An output device as a phone lists it: a sink with its own id (the builder's have neither). */
    private static AudioDeviceInfo output(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder leaves the port without a sink role or id, so reflection sets mRole to
        // ROLE_SINK and the handle's mId; the distinct ids give the speaker and headphones
        // separate identities in the routing test.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    @Test
    public void usbAudioKeepsFlowingIntoTheRecordingsCodec() {
        // The video encoder copies each input straight to output with 1 << 21 = 2097152-byte
        // buffers, so recording has a working video codec.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // The codec's input buffers hold 512 bytes, less than the 2048 the recorder collects.
        AtomicInteger audioInputs = new AtomicInteger();
        // The counter rises once per input buffer the audio encoder receives, however full it is.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            audioInputs.incrementAndGet();
            out.put(in);
        }));
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        // The camera, its USB audio and the preview size are set on service threads, so the test
        // polls for all three for up to 10 s.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.usbAudio != null && service.previewWidth > 0, 10000));
        // The open ends by stopping any recording: after that, one starts.
        assertTrue(TestHost.workerDone(service));
        service.toggleMotionRecording();
        assertTrue(service.isRecording());
        assertTrue(TestHost.waitFor(() -> audioInputs.get() > 5, 5000));
        // The first wait shows audio started; capturing the count and then waiting for 20 more
        // inputs shows it keeps flowing rather than stopping after an early burst.
        int seen = audioInputs.get();
        assertTrue(TestHost.waitFor(() -> audioInputs.get() > seen + 20, 5000));
        CameraRecorder recorder = service.recorder;
        service.stopRecording(true);
        // The recorder is captured before stopping; its state turning null marks the stop as
        // finished before the test ends.
        assertTrue(TestHost.waitFor(() -> recorder.state == null, 5000));
    }

    /** A camera with no audio streaming interface gets no USB audio; the recording takes the microphone's sound. */
    @Test
    public void videoOnlyCameraRecordsItsPictureWithTheMicrophonesSound() {
        AtomicInteger videoInputs = new AtomicInteger();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> {
            videoInputs.incrementAndGet();
            out.put(in);
        }));
        AtomicInteger micSamples = new AtomicInteger();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            // Reads the input as little-endian 16-bit samples from position to limit, two bytes at
            // a time; i + 1 < limit leaves out a trailing odd byte.
            for (int i = in.position(); i + 1 < in.limit(); i += 2) {
                if (in.order(ByteOrder.LITTLE_ENDIAN).getShort(i) == MIC_SAMPLE) micSamples.incrementAndGet();
            }
            out.put(in);
        }));
        // The microphone hears a steady level, 10 ms at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Fills every whole 16-bit slot with MIC_SAMPLE, then sleeps 10 ms, so reads are
                // paced over time and always report the full requested size.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(i, MIC_SAMPLE);
                SystemClock.sleep(10);
                return sizeInBytes;
            }
        });
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("enable_mic", true).commit();
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.device("Cam V", 0x1234, 0x5679, 14));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 10000));
        assertTrue(TestHost.workerDone(service));
        // With usbAudio null, any MIC_SAMPLE values reaching the encoder can only come through the
        // microphone path.
        assertNull(service.usbAudio);

        service.toggleMotionRecording();
        assertTrue(service.isRecording());
        // Requires more than five video inputs and more than 4800 samples matching MIC_SAMPLE in
        // the audio encoder's input within 10 s.
        assertTrue(TestHost.waitFor(() -> videoInputs.get() > 5 && micSamples.get() > 4800, 10000));
        CameraRecorder recorder = service.recorder;
        service.stopRecording(true);
        assertTrue(TestHost.waitFor(() -> recorder.state == null, 5000));
    }

    @Test
    public void micMixesIntoUsbAudioItsVolumesComeBackAndThePickedInputOutlivesARestart() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("enable_mic", true).putBoolean("mix_with_usb_audio", true).commit();
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Two inputs are listed so the routing dialog has a second entry; picking entry 1 is
        // expected to select the headset.
        shadowOf((AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE)).setInputDevices(Arrays.asList(mic, headset));
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        // canMixMicWithUsbAudio joins the wait so mixing is only tested once the service reports
        // it possible.
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.usbAudio != null && service.previewWidth > 0 && service.canMixMicWithUsbAudio(), 10000));
        assertTrue(TestHost.workerDone(service));

        // Recording takes the USB audio, and the microphone is mixed into it.
        service.toggleMotionRecording();
        // mixRecord reaching RECORDSTATE_RECORDING shows the microphone is being captured for the
        // mix during this recording.
        assertTrue(TestHost.waitFor(() -> service.mixRecord != null && service.mixRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING, 5000));
        shadowOf(activity).clickMenuItem(R.id.item_audio_in_routing);
        AlertDialog routing = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(routing).clickOnItem(1);
        // The chosen input is compared with AppUtils.isSameAudioDevice rather than equals.
        assertTrue(AppUtils.isSameAudioDevice(headset, service.audioInputDevice));
        CameraRecorder recorder = service.recorder;
        service.stopRecording(true);
        assertTrue(TestHost.waitFor(() -> recorder.state == null, 5000));

        shadowOf(activity).clickMenuItem(R.id.item_mix_volume);
        AlertDialog volumes = ShadowAlertDialog.getLatestAlertDialog();
        // Progress 40 and 30 are expected back as gains 0.4 and 0.3 after the replug, that is
        // progress divided by 100.
        drag(volumes.findViewById(R.id.sb_built_in_mic), 40);
        drag(volumes.findViewById(R.id.sb_audio_output), 30);
        volumes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button queued on it before the camera
        // is unplugged.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.unplug(camera);
        assertTrue(TestHost.waitFor(() -> service.usbAudio == null, 10000));
        // Overwriting both gains with 1.0 while unplugged means the 0.4 and 0.3 seen after the
        // replug must have been restored on reopen, not left over.
        service.builtInMicMixVolume = 1.0f;
        service.outputMixGain = 1.0f;
        TestHost.plug(camera);
        // outputMixGain is compared exactly with 0.3f inside the wait, while the microphone volume
        // below allows a 0.001 tolerance.
        assertTrue(TestHost.waitFor(() -> service.usbAudio != null && service.outputMixGain == 0.3f, 10000));
        assertEquals(0.4f, service.builtInMicMixVolume, 0.001f);

        // The picked input outlives a restart of the service.
        destroyStartedServices();
        // The fresh service must read the headset back from what the earlier instance stored.
        assertTrue(AppUtils.isSameAudioDevice(headset, TestHost.startService().audioInputDevice));
    }

    /** The format picked in the audio settings is the one the camera's microphone opens in after the restart the pick asks for. */
    @Test
    public void pickedAudioFormatIsTheOneTheCameraReopensIn() {
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.usbAudio != null && service.previewWidth > 0, 10000));
        assertTrue(TestHost.workerDone(service));
        // Before any pick the camera's microphone opens at 48000 Hz.
        assertEquals(48000, service.usbAudio.getSampleRate());
        shadowOf(activity).clickMenuItem(R.id.item_audio_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner rates = dialog.findViewById(R.id.sp_sample_rate);
        // Positions are looked up by value in each adapter, so the test does not depend on the
        // order of the listed rates and channel counts.
        rates.setSelection(((ArrayAdapter<Integer>) rates.getAdapter()).getPosition(44100));
        Spinner channels = dialog.findViewById(R.id.sp_channel);
        channels.setSelection(((ArrayAdapter<Integer>) channels.getAdapter()).getPosition(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog asks for the service to stop; the test checks that stop request
        // and then does the restart itself.
        assertEquals(USBCameraService.class.getName(), shadowOf(TestHost.app()).getNextStoppedService().getComponent().getClassName());

        destroyStartedServices();
        USBCameraService restarted = TestHost.startService();
        assertTrue(TestHost.waitFor(() -> restarted.usbAudio != null && restarted.previewWidth > 0, 10000));
        // After the restart the camera's audio opens at the picked 44100 Hz and one channel
        // instead of 48000 Hz.
        assertEquals(44100, restarted.usbAudio.getSampleRate());
        assertEquals(1, restarted.usbAudio.getChannelCount());
    }

    @Test
    public void outputRoutingPicksTheTracksDeviceAndKeepsItForTheNextTrack() {
        AudioDeviceInfo speaker = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
        AudioDeviceInfo headphones = output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 3);
        shadowOf((AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Arrays.asList(speaker, headphones));
        USBCameraService service = TestHost.startService();
        MainActivity activity = TestHost.openScreen(service);
        UsbDevice camera = TestHost.camera("Cam A");
        TestHost.plug(camera);
        assertTrue(TestHost.waitFor(() -> service.playbackTrack != null, 10000));
        AudioTrack track = service.playbackTrack;

        // One USB audio source plays: its picker opens directly; entry 0 is the default.
        shadowOf(activity).clickMenuItem(R.id.item_audio_out_routing);
        // Entry 0 is the default, so entries 1 and 2 follow the order given to setOutputDevices: 1
        // is the speaker and 2 the headphones.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The track captured before opening the menu is checked, so the choice is applied to the
        // live track.
        assertEquals(headphones, track.getPreferredDevice());

        // The choice outlives the track: kept when the camera goes, set on the next one's track.
        TestHost.unplug(camera);
        assertTrue(TestHost.waitFor(() -> service.playbackTrack == null, 10000));
        // The unplug clears playbackTrack but audioOutputDevice still holds the headphones, which
        // the replug then sets on the new track.
        assertEquals(headphones, service.audioOutputDevice);
        TestHost.plug(camera);
        assertTrue(TestHost.waitFor(() -> service.playbackTrack != null, 10000));
        assertEquals(headphones, service.playbackTrack.getPreferredDevice());
    }
}
