package unnamed;

import android.view.View;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.VideoOptionsView;

/**
 * Reset buttons of the dialog views, chosen by kind. Kind 3: VideoOptionsView's reset puts the
 * camera the button is tagged with back to its default controls and shows them.
 */
public final class ResetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ResetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 3: {
                VideoOptionsView optionsView = (VideoOptionsView) target;
                if (!(view.getTag() instanceof Integer)) return;
                UVCCamera camera = optionsView.getCamera(view);
                if (camera == null) return;
                if (!camera.paramsLoaded) camera.cacheParams();
                camera.applyDefaultValues();
                optionsView.updateControls(camera);
                break;
            }
        }
    }
}
