/*
 * One class serves as both a USB audio callback and a preference-change listener, each casting
 * target to the type it needs: MainFragment for preference changes, USBCameraService for audio
 * frames. A preference switched on is accepted only once RECORD_AUDIO is granted. Each audio frame
 * goes to local playback, then to recording and streaming, and finally to a throttled level meter.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.preference.Preference;

import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.USBAudio.IAudioCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Shared implementation of several callbacks; {@link #kind} selects the behaviour
 * and {@link #target} holds the object the callbacks act on.
 */
public class ViewHolderAdapter implements IAudioCallback, Preference.OnPreferenceChangeListener {

    public final int kind;
    public Object target;

    public ViewHolderAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object o) {
        // A non-Boolean value throws ClassCastException here, and a null value throws
        // NullPointerException on unboxing.
        final boolean booleanValue = (boolean) o;
        if (booleanValue) {
            final MainFragment mainFragment = (MainFragment) target;
            final Context p2;
            if ((p2 = mainFragment.getContext()) == null) {
                // Returning false rejects the change, so the switch stays off while the fragment
                // has no context.
                return false;
            }
            // Anything but PERMISSION_GRANTED asks for RECORD_AUDIO with request code 202.
            if (ContextCompat.checkSelfPermission(p2, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                mainFragment.requestPermissions(new String[] {"android.permission.RECORD_AUDIO"}, 202);
                // The change is rejected until permission is granted, while switching off is
                // always accepted.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAudio(ByteBuffer buffer) {
        final USBCameraService usbCameraService = (USBCameraService) this.target;
        USBAudio audio;
        if ((audio = usbCameraService.secondAudio) == null) {
            // Frames are dropped until a second audio source is set on the service.
            return;
        }
        final int remaining = buffer.remaining();
        if (usbCameraService.audioPlaybackEnabled) {
            if (usbCameraService.outputTrack == null) {
                // The track is created lazily on the first frame, taking that frame's byte count
                // as a size hint, and is reused afterwards.
                usbCameraService.outputTrack = USBCameraService.createAudioTrack(usbCameraService, audio, remaining);
                usbCameraService.outputTrack.setPreferredDevice(usbCameraService.audioDeviceSecondary);
            }
            // Mode 0 is a blocking write, and it advances the buffer's position, so the buffer is
            // rewound to 0 before it is reused below.
            usbCameraService.outputTrack.write(buffer, remaining, 0);
        } else {
            usbCameraService.stopOutputPlayback();
        }
        ((Buffer) buffer).position(0);
        // With neither usbAudio nor micRecord present, this stream is mixed and fed straight to
        // the recorder and httpServer. Otherwise it goes to the encoder and to the eventBus queue.
        if (usbCameraService.usbAudio == null && usbCameraService.micRecord == null) {
            usbCameraService.mixAudio(buffer, remaining);
            if (usbCameraService.recorder.isAudioRecording()) {
                usbCameraService.recorder.writeAudio(buffer, remaining);
            }
            if (usbCameraService.httpServer.hasAnyClient()) {
                usbCameraService.httpServer.sendAudioFrame(buffer, remaining);
            }
        } else {
            final CameraRecorder encoder;
            if ((encoder = usbCameraService.encoder) != null && encoder.isAudioRecording()) {
                usbCameraService.encoder.writeAudio(buffer, remaining);
            }
            // Since && binds tighter than ||, the frame is queued when recording without a save
            // task, or whenever any HTTP client is connected. For example, with a save task
            // pending, recording on and no clients, nothing is appended.
            if (!usbCameraService.hasSaveTask() && usbCameraService.recorder.isAudioRecording() || usbCameraService.httpServer.hasAnyClient()) {
                ((Buffer) buffer).position(0);
                // Appends lock the ring buffer itself.
                synchronized (usbCameraService.mixRingBuffer) {
                    usbCameraService.mixRingBuffer.appendFrom(buffer, remaining);
                }
            }
        }
        final VUMeterView vuMeterView;
        // The meter is updated only while its view is still referenced and visible.
        if ((vuMeterView = (VUMeterView) AppUtils.getReferent(usbCameraService.rightMeterRef)) != null && vuMeterView.getVisibility() == View.VISIBLE) {
            final long currentTimeMillis;
            // Update the meter at most every 30 ms.
            if ((currentTimeMillis = System.currentTimeMillis()) - vuMeterView.frameTime >= 30L) {
                vuMeterView.frameTime = currentTimeMillis;
                // The packed result carries two levels, which are unpacked below.
                final long nativePcmCalculateDB = USBAudio.nativePcmCalculateDB(buffer, remaining, usbCameraService.channelCount);
                // Example: a result of 0x0000000A00000014 gives n = 10 from the upper 32 bits and
                // n2 = 20 from the low 16 bits.
                final int n = (int) (nativePcmCalculateDB >> 32);
                final int n2 = (int) (nativePcmCalculateDB & 0xFFFFL);
                vuMeterView.setLevels(n, n2);
            }
        }
    }
}
