/*
 * Adapts one object to two callbacks: a preference click that opens an app's store listing from
 * the held fragment, and an audio callback that plays USB audio frames through the held service
 * and forwards them on. Each method casts target without checking, so the holder only suits the
 * callback matching what it holds.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.preference.Preference;

import com.gallalio.android.USBAudio.IAudioCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.ByteBuffer;

/**
 * A multi-purpose holder: its behaviour depends on kind, and target holds the related object.
 */
public final class MultiHolder implements Preference.OnPreferenceClickListener, IAudioCallback
{

    public final int kind;
    /**
     * Cast without checking by each callback: it must be a MainFragment for clicks and a
     * USBCameraService for audio, or a ClassCastException follows.
     */
    public Object target;

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        MainFragment fragment = ((MainFragment) target);
        try
        {
            // The store app's scheme is tried first; if no activity handles it, startActivity
            // throws and the web address below is used instead.
            Uri uri = Uri.parse("market://details?id=com.example.android.WebCam");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.startActivity(intent);
        }
        catch (Exception ex)
        {
            // A failure of the web fallback is ignored silently.
            try
            {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.WebCam");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragment.startActivity(intent);
            }
            catch (Exception ignored)
            {
            }
        }
        // Returning false reports the click as not handled by this listener.
        return false;
    }

    @Override
    public void onAudio(ByteBuffer buf2)
    {
        USBAudio audio = ((USBCameraService) target).usbAudio;
        // Without a USBAudio source the frame is dropped, and the forward below is skipped too.
        if(audio == null) return;
        int len2 = buf2.remaining();
        // The track is created on the first frame that arrives while playback is enabled, sized
        // from that frame's byte count and routed to the chosen output device; when playback is
        // disabled it is stopped instead.
        if (((USBCameraService) target).audioPlaybackEnabled)
        {
            if (((USBCameraService) target).playbackTrack == null)
            {
                ((USBCameraService) target).playbackTrack = USBCameraService.createAudioTrack((USBCameraService) target, audio, len2);
                ((USBCameraService) target).playbackTrack.setPreferredDevice(((USBCameraService) target).audioOutputDevice);
            }
            ((USBCameraService) target).playbackTrack.write(buf2, len2, 0);
        }
        else ((USBCameraService) target).stopPlaybackTrack();
        // Runs for each frame that reaches here, whether playback is on or off.
        USBCameraService.handleAudioFrame(((USBCameraService) target), buf2, len2);
    }

    public MultiHolder(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    public MultiHolder(View view)
    {
        this.kind = 15;
        // The view's window insets controller (androidx WindowInsetsControllerCompat, which picks
        // the API 30 or the legacy implementation itself); null while the view has no window.
        target = ViewCompat.getWindowInsetsController(view);
    }
}
