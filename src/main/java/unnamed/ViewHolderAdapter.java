package unnamed;

import androidx.core.content.ContextCompat;
import android.content.Context;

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

    /**
     * Fixed at construction; each constructor and callback relies on target having the type its
     * kind expects.
     */
    public final int kind;
    public Object target;

    public ViewHolderAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object o) {
        // Throws on a null or non-Boolean value. Only enabling is checked; disabling is always
        // accepted.
        final boolean booleanValue = (boolean) o;
        if (booleanValue) {
            final MainFragment mainFragment = (MainFragment) target;
            final Context p2;
            // Returning false keeps the old preference value. After a grant the user must switch
            // it on again, because this path does not set it.
            if ((p2 = mainFragment.getContext()) == null) {
                return false;
            }
            // 0 is PERMISSION_GRANTED; anything else asks for RECORD_AUDIO with request code 202.
            if (ContextCompat.checkSelfPermission(p2, "android.permission.RECORD_AUDIO") != 0) {
                mainFragment.requestPermissions(new String[] {"android.permission.RECORD_AUDIO"}, 202);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAudio(ByteBuffer buffer) {
        final USBCameraService usbCameraService = (USBCameraService) this.target;
        USBAudio audio;
        // Without a second audio source nothing further happens: no playback, no recording and no
        // meter update.
        if ((audio = usbCameraService.secondAudio) == null) {
            return;
        }
        // Taken before any consumer reads the buffer; every consumer below is handed this same
        // byte count even after the position has moved.
        final int remaining = buffer.remaining();
        final USBCameraService usbCameraService2 = (USBCameraService) target;
        if (usbCameraService2.audioPlaybackEnabled) {
            // The output track is created on the first buffer after playback is enabled and is
            // sized from that buffer's length; later buffers reuse it.
            if (usbCameraService2.outputTrack == null) {
                usbCameraService2.outputTrack = USBCameraService.createAudioTrack(usbCameraService2, audio, remaining);
                final USBCameraService usbCameraService4 = (USBCameraService) target;
                usbCameraService4.outputTrack.setPreferredDevice(usbCameraService4.audioDeviceSecondary);
            }
            ((USBCameraService) target).outputTrack.write(buffer, remaining, 0);
        } else {
            // Runs on every callback while the second output is disabled, not only on the change
            // from enabled to disabled.
            usbCameraService2.stopOutputPlayback();
        }
        ((Buffer) buffer).position(0);
        final USBCameraService usbCameraService3 = (USBCameraService) this.target;
        // With neither usbAudio nor micRecord present, this stream is mixed and fed straight to
        // the recorder and httpServer. Otherwise it goes to the encoder and to the eventBus queue.
        if (usbCameraService3.usbAudio == null && usbCameraService3.micRecord == null) {
            usbCameraService3.mixAudio(buffer, remaining);
            if (((USBCameraService) this.target).recorder.isAudioRecording()) {
                ((USBCameraService) this.target).recorder.writeAudio(buffer, remaining);
            }
            if (((USBCameraService) this.target).httpServer.hasAnyClient()) {
                ((USBCameraService) this.target).httpServer.sendAudioFrame(buffer, remaining);
            }
        } else {
            final CameraRecorder encoder;
            if ((encoder = usbCameraService3.encoder) != null && encoder.isAudioRecording()) {
                ((USBCameraService) this.target).encoder.writeAudio(buffer, remaining);
            }
            // && binds tighter than ||, so this reads (no save task and recorder active) or motion
            // recording; a running motion recording always queues the buffer, even while a save
            // task exists.
            if (!((USBCameraService) this.target).hasSaveTask() && ((USBCameraService) this.target).recorder.isAudioRecording() || ((USBCameraService) this.target).httpServer.hasAnyClient()) {
                ((Buffer) buffer).position(0);
                synchronized (((USBCameraService) target).mixRingBuffer) {
                    ((USBCameraService) this.target).mixRingBuffer.appendFrom(buffer, remaining);
                }
            }
        }
        final VUMeterView vuMeterView;
        // The meter is updated only while its view is still referenced and VISIBLE (0).
        if ((vuMeterView = (VUMeterView) AppUtils.getReferent(((USBCameraService) this.target).rightMeterRef)) != null && vuMeterView.getVisibility() == 0) {
            final long currentTimeMillis;
            // Update the meter at most every 30 ms.
            if ((currentTimeMillis = System.currentTimeMillis()) - vuMeterView.frameTime >= 30L) {
                vuMeterView.frameTime = currentTimeMillis;
                final long nativePcmCalculateDB = USBAudio.nativePcmCalculateDB(buffer, remaining, ((USBCameraService) this.target).channelCount);
                // The native result packs two levels: bits 32 to 63 give n and only the low 16
                // bits give n2. For example 0x0000005000000030 gives n = 80 and n2 = 48.
                final int n = (int) (nativePcmCalculateDB >> 32);
                final int n2 = (int) (nativePcmCalculateDB & 0xFFFFL);
                vuMeterView.setLevels(n, n2);
            }
        }
    }
}
