package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.preference.Preference;

import com.gallalio.android.USBAudio.IAudioCallback;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.nio.ByteBuffer;

/**
 * Многоцелевой держатель: поведение зависит от kind, target хранит связанный объект.
 */
public final class MultiHolder implements PreferenceClickListener, IAudioCallback
{

    /**
     * Selects the behaviour. Every method casts target to the type its kind expects, so calling a
     * method meant for another kind throws ClassCastException.
     */
    public final int kind;
    public Object target;

    @Override
    public boolean onRateAppClick(Preference preference)
    {
        MainFragment fragment = ((MainFragment) target);
        try
        {
            Uri uri = Uri.parse("market://details?id=com.example.android.WebCam");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The store-app scheme is tried first. If starting it throws, the web page is tried
            // instead, and a second failure is ignored.
            fragment.U(intent);
        }
        catch (Exception ex)
        {
            try
            {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.WebCam");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragment.U(intent);
            }
            catch (Exception ignored)
            {
            }
        }
        return false;
    }

    @Override
    public void onAudio(ByteBuffer buf2)
    {
        USBAudio audio = ((USBCameraService) target).usbAudio;
        if(audio == null) return;
        // The length is read before the write, because AudioTrack.write on a ByteBuffer moves its
        // position. The same len2 is then passed on to handleAudioFrame.
        int len2 = buf2.remaining();
        if (((USBCameraService) target).audioPlaybackEnabled)
        {
            if (((USBCameraService) target).audioTrack == null)
            {
                ((USBCameraService) target).audioTrack = USBCameraService.createAudioTrack((USBCameraService) target, audio, len2);
                ((USBCameraService) target).audioTrack.setPreferredDevice(((USBCameraService) target).audioOutputDevice);
            }
            ((USBCameraService) target).audioTrack.write(buf2, len2, 0);
        }
        else ((USBCameraService) target).releaseAudioTrack();
        // Runs for every frame, whether or not playback is enabled.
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
        // From API 30 the modern controller is used. Older versions get the legacy one.
        if (Build.VERSION.SDK_INT >= 30)
        {
            ModernInsetsController controller = new ModernInsetsController(view);
            controller.view = view;
            target = controller;
        }
        else target = new LegacyInsetsController(view);
    }
}
