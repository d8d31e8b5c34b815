package unnamed;

import android.widget.RadioGroup;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.VideoOptionsView;

/**
 * The power-line frequency buttons of VideoOptionsView: the checked one (disable, 50 Hz, 60 Hz,
 * auto: values 0 to 3) goes to the camera the group is tagged with.
 */
public final class FrequencyCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final VideoOptionsView optionsView;

    public FrequencyCheckListener(VideoOptionsView optionsView) {
        this.optionsView = optionsView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!(group.getTag() instanceof Integer)) return;
        UVCCamera camera = optionsView.getCamera(group);
        if (camera == null) return;
        int frequency;
        if (checkedId == R.id.radioButtonDisable) {
            frequency = 0;
        } else if (checkedId == R.id.radioButton50Hz) {
            frequency = 1;
        } else if (checkedId == R.id.radioButton60Hz) {
            frequency = 2;
        } else if (checkedId == R.id.radioButtonAuto) {
            frequency = 3;
        } else {
            return;
        }
        // updateControls checks the camera's own value, so only a real change is written.
        if (camera.getPowerlineFrequency() != frequency) {
            camera.setPowerlineFrequency(frequency);
        }
    }
}
