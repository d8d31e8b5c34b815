/*
 * Binds a panel of 16 seek bars, 5 auto-mode check boxes and a power-line frequency radio group to
 * a UVCCamera held by USBCameraService. Each control finds its camera through the weak service
 * reference and its own Integer view tag. Bar moves and box clicks write straight to the camera;
 * box clicks then call updateControls, which reads every value back and sets each control's
 * enabled state from the camera's support flags. While a bar is dragged, showControl hides the
 * rest of the panel, and it restores the panel when the drag ends. On detach, the values of camera
 * cameraId are saved as JSON in the service's preferences under that device's description.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.gallalio.android.UI.LinearMaxLayout;
import com.gallalio.android.USBVideo.UVCCamera;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.ResetClickListener;
import unnamed.FrequencyCheckListener;

public class VideoOptionsView extends LinearMaxLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Starting value of cameraId.
     */
    public static final int DEFAULT_ID = 0;
    public SeekBar brightnessBar;
    public SeekBar contrastBar;
    public SeekBar hueBar;
    public SeekBar saturationBar;
    public SeekBar sharpnessBar;
    public SeekBar gammaBar;
    public SeekBar whiteBalanceBar;
    public SeekBar backlightCompBar;
    public SeekBar gainBar;
    public SeekBar irisBar;
    public SeekBar focusBar;
    public SeekBar panBar;
    public SeekBar tiltBar;
    public SeekBar zoomBar;
    public SeekBar rollBar;
    public SeekBar exposureBar;
    public CheckBox autoFocusBox;
    public CheckBox whiteBalanceBox;
    public CheckBox exposureModeBox;
    public CheckBox contrastBox;
    public CheckBox hueBox;
    public RadioGroup powerLineGroup;
    /**
     * Holds USBCameraService without keeping it reachable, so every use checks for a missing
     * service.
     */
    public WeakReference serviceRef;
    /**
     * Camera index whose settings onDetachedFromWindow saves; the controls themselves pick their
     * camera from their view tag instead.
     */
    public int cameraId = DEFAULT_ID;

    /**
     * Requires v's tag to be an Integer camera index; returns null when no service is available,
     * and otherwise whatever the service returns for that index.
     */
    public final UVCCamera getCamera(View v) {
        final USBCameraService service = (USBCameraService) AppUtils.getReferent(serviceRef);

        if (service == null) return null;

        return service.getCamera((Integer) v.getTag());
    }

    /**
     * Must run before any other method touches the control fields; the two attribute constructors
     * call it, but the MainActivity constructor does not.
     */
    public final void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_video_options, this);

        brightnessBar = (SeekBar) findViewById(R.id.seekBarBrightness);
        contrastBar = (SeekBar) findViewById(R.id.seekBarContrast);
        hueBar = (SeekBar) findViewById(R.id.seekBarHue);
        saturationBar = (SeekBar) findViewById(R.id.seekBarSaturation);
        sharpnessBar = (SeekBar) findViewById(R.id.seekBarSharpness);
        gammaBar = (SeekBar) findViewById(R.id.seekBarGamma);
        whiteBalanceBar = (SeekBar) findViewById(R.id.seekBarWhiteBalance);
        backlightCompBar = (SeekBar) findViewById(R.id.seekBarBacklightComp);
        gainBar = (SeekBar) findViewById(R.id.seekBarGain);
        irisBar = (SeekBar) findViewById(R.id.seekBarIris);
        focusBar = (SeekBar) findViewById(R.id.seekBarFocus);
        panBar = (SeekBar) findViewById(R.id.seekBarPan);
        tiltBar = (SeekBar) findViewById(R.id.seekBarTilt);
        zoomBar = (SeekBar) findViewById(R.id.seekBarZoom);
        rollBar = (SeekBar) findViewById(R.id.seekBarRoll);
        exposureBar = (SeekBar) findViewById(R.id.seekBarExposure);
        whiteBalanceBox = (CheckBox) findViewById(R.id.checkBoxWhiteBalance);
        exposureModeBox = (CheckBox) findViewById(R.id.checkBoxExposureMode);
        autoFocusBox = (CheckBox) findViewById(R.id.checkBoxAutoFocus);
        contrastBox = (CheckBox) findViewById(R.id.checkBoxContrast);
        hueBox = (CheckBox) findViewById(R.id.checkBoxHue);
        powerLineGroup = (RadioGroup) findViewById(R.id.radioGroupFreq);

        // The view itself listens to every bar and box, and dispatches on view id in
        // onProgressChanged and onClick.
        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        hueBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        sharpnessBar.setOnSeekBarChangeListener(this);
        gammaBar.setOnSeekBarChangeListener(this);
        whiteBalanceBar.setOnSeekBarChangeListener(this);
        backlightCompBar.setOnSeekBarChangeListener(this);
        gainBar.setOnSeekBarChangeListener(this);
        irisBar.setOnSeekBarChangeListener(this);
        focusBar.setOnSeekBarChangeListener(this);
        panBar.setOnSeekBarChangeListener(this);
        tiltBar.setOnSeekBarChangeListener(this);
        zoomBar.setOnSeekBarChangeListener(this);
        rollBar.setOnSeekBarChangeListener(this);
        exposureBar.setOnSeekBarChangeListener(this);

        autoFocusBox.setOnClickListener(this);
        whiteBalanceBox.setOnClickListener(this);
        exposureModeBox.setOnClickListener(this);
        contrastBox.setOnClickListener(this);
        hueBox.setOnClickListener(this);
        powerLineGroup.setOnCheckedChangeListener(new FrequencyCheckListener(this));

        final Button asButton = (Button) findViewById(R.id.buttonReset);
        asButton.setOnClickListener(new ResetClickListener(3, this));
    }

    /**
     * With isVisible false, every other row of the control table becomes INVISIBLE, which keeps
     * its space so the dragged row does not move; the dragged row gets the dark overlay, and the
     * power-line group and buttons are hidden. With true, each step is reversed.
     */
    public final void showControl(View parentControl, boolean isVisible) {
        int childCount;
        TableLayout controlTable = (TableLayout) findViewById(R.id.cameraControlTable);
        childCount = controlTable.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View c = controlTable.getChildAt(i);
            if (!c.equals(parentControl))
                c.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }

        parentControl.setBackgroundColor(isVisible ? Color.TRANSPARENT : getResources().getColor(R.color.black_deep_overlay));
        findViewById(R.id.cameraControlParent).setBackgroundColor(isVisible ? getResources().getColor(R.color.black_deep_overlay) : Color.TRANSPARENT);
        findViewById(R.id.cameraControlPowerLineGroup).setVisibility(isVisible ? VISIBLE : INVISIBLE);
        findViewById(R.id.cameraControlButtons).setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * Does not inflate the layout, so initViews must be called before this view is used.
     */
    public VideoOptionsView(MainActivity activity) {
        super(activity);
    }

    public VideoOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void updateControls(UVCCamera camera) {
        final USBCameraService service = (USBCameraService) AppUtils.getReferent(serviceRef);
        // Nothing is read unless there is both a camera and a live service.
        if (camera == null || service == null) return;
        // Parameters are cached once per camera before the getters below read them.
        if (!camera.paramsLoaded) camera.cacheParams();

        brightnessBar.setProgress(camera.getBrightness());
        contrastBar.setProgress(camera.getContrast());
        hueBar.setProgress(camera.getHue());
        saturationBar.setProgress(camera.getSaturation());
        sharpnessBar.setProgress(camera.getSharpness());
        gammaBar.setProgress(camera.getGamma());
        whiteBalanceBar.setProgress(camera.getWhiteBalance());
        backlightCompBar.setProgress(camera.getBacklightComp());
        gainBar.setProgress(camera.getGain());
        irisBar.setProgress(camera.getIris());
        focusBar.setProgress(camera.getFocus());
        panBar.setProgress(camera.getPan());
        tiltBar.setProgress(camera.getTilt());
        zoomBar.setProgress(camera.getZoom());
        rollBar.setProgress(camera.getRoll());
        exposureBar.setProgress(camera.getExposure());
        autoFocusBox.setChecked(camera.getAutoFocus());
        whiteBalanceBox.setChecked(camera.getAutoWhiteBalance());
        // The box shows any exposure mode other than 1 as automatic.
        exposureModeBox.setChecked(camera.getExposureMode() != 1);
        contrastBox.setChecked(camera.getAutoContrast());
        hueBox.setChecked(camera.getAutoHue());

        whiteBalanceBar.setEnabled(!whiteBalanceBox.isChecked());
        exposureBar.setEnabled(!exposureModeBox.isChecked());
        focusBar.setEnabled(!autoFocusBox.isChecked());

        // Each control is enabled only if the camera reports support for its flag, checked through
        // supportsProc or supportsCtrl with the constants shown; pan and tilt share one flag.
        brightnessBar.setEnabled(camera.supportsProc(-2147483647L));
        contrastBar.setEnabled(camera.supportsProc(-2147483646L));
        hueBar.setEnabled(camera.supportsProc(-2147483644L));
        saturationBar.setEnabled(camera.supportsProc(-2147483640L));
        sharpnessBar.setEnabled(camera.supportsProc(-2147483632L));
        gammaBar.setEnabled(camera.supportsProc(-2147483616L));
        whiteBalanceBar.setEnabled(camera.supportsProc(-2147483584L));
        backlightCompBar.setEnabled(camera.supportsProc(-2147483392L));
        gainBar.setEnabled(camera.supportsProc(-2147483136L));

        irisBar.setEnabled(camera.supportsCtrl(128L));
        focusBar.setEnabled(camera.supportsCtrl(32L));
        panBar.setEnabled(camera.supportsCtrl(2048L));
        tiltBar.setEnabled(camera.supportsCtrl(2048L));
        zoomBar.setEnabled(camera.supportsCtrl(512L));
        rollBar.setEnabled(camera.supportsCtrl(8192L));
        exposureBar.setEnabled(camera.supportsCtrl(8L));

        autoFocusBox.setEnabled(camera.supportsCtrl(131072L));
        whiteBalanceBox.setEnabled(camera.supportsProc(-2147479552L));
        exposureModeBox.setEnabled(camera.supportsCtrl(2L));
        contrastBox.setEnabled(camera.supportsProc(-2147221504L));
        hueBox.setEnabled(camera.supportsProc(-2147481600L));

        // All radio buttons follow a single support flag.
        final boolean powerLineSupported = camera.supportsProc(-2147482624L);
        final int childCount = powerLineGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            powerLineGroup.getChildAt(i).setEnabled(powerLineSupported);
        }
        // The Auto button also needs the version to parse as 1.5 or higher: "1.1" disables it and
        // "1.5" enables it. A null or unparseable version leaves it as set just above.
        final String version = camera.getVersion();
        if (version != null) {
            try {
                final float ver = Float.parseFloat(version);
                findViewById(R.id.radioButtonAuto).setEnabled(ver >= 1.5f);
            } catch (Exception ignore) {

            }
        }
        // Frequency codes 0 to 3 select Disable, 50 Hz, 60 Hz and Auto; any other value leaves the
        // group's check unchanged.
        switch (camera.getPowerlineFrequency()) {
            case 0:
                powerLineGroup.check(R.id.radioButtonDisable);
                break;
            case 1:
                powerLineGroup.check(R.id.radioButton50Hz);
                break;
            case 2:
                powerLineGroup.check(R.id.radioButton60Hz);
                break;
            case 3:
                powerLineGroup.check(R.id.radioButtonAuto);
                break;
        }
    }

    /**
     * fromUser is not checked, so the setProgress calls in updateControls also write their values
     * back to the camera.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final UVCCamera cam = getCamera(seekBar);
        // Nothing is written when there is no live service or camera.
        if (cam == null) return;
        switch (seekBar.getId()) {
            case R.id.seekBarBrightness:
                cam.setBrightness(progress);
                break;
            case R.id.seekBarContrast:
                cam.setContrast(progress);
                break;
            case R.id.seekBarHue:
                cam.setHue(progress);
                break;
            case R.id.seekBarSaturation:
                cam.setSaturation(progress);
                break;
            case R.id.seekBarSharpness:
                cam.setSharpness(progress);
                break;
            case R.id.seekBarGamma:
                cam.setGamma(progress);
                break;
            case R.id.seekBarWhiteBalance:
                cam.setWhiteBalance(progress);
                break;
            case R.id.seekBarBacklightComp:
                cam.setBacklightComp(progress);
                break;
            case R.id.seekBarGain:
                cam.setGain(progress);
                break;
            case R.id.seekBarExposure:
                cam.setExposure(progress);
                break;
            case R.id.seekBarFocus:
                cam.setFocus(progress);
                break;
            case R.id.seekBarZoom:
                cam.setZoom(progress);
                break;
            case R.id.seekBarIris:
                cam.setIris(progress);
                break;
            case R.id.seekBarPan:
                cam.setPan(progress);
                break;
            case R.id.seekBarTilt:
                cam.setTilt(progress);
                break;
            case R.id.seekBarRoll:
                cam.setRoll(progress);
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Passes the bar's row, its parent view, so that row stays visible while the rest of the
        // panel is hidden.
        final View parent = (View) seekBar.getParent();
        showControl(parent, false);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        final UVCCamera cam = getCamera(seekBar);
        // Reloads every control from the camera before the panel is shown again; a null camera
        // leaves the controls as they are.
        updateControls(cam);
        final View parent = (View) seekBar.getParent();
        showControl(parent, true);
    }

    @Override
    public final void onClick(View v) {
        final UVCCamera cam = getCamera(v);
        if (cam == null) return;

        if (v.getId() == R.id.checkBoxExposureMode) {
            final CheckBox checkBox = (CheckBox) v;

            // Exposure defaults are applied before any mode change.
            cam.applyExposureDefault();
            if (checkBox.isChecked()) {
                // try full auto first, then the other automatic modes while the camera stays manual
                cam.setExposureMode(2);
                // Each mode is read back after it is set, and a camera that still reports 1 is
                // given the next candidate.
                if (cam.getExposureMode() == 1) {
                    cam.setExposureMode(8);
                    if (cam.getExposureMode() == 1) {
                        cam.setExposureMode(4);
                    }
                }
            } else {
                cam.setExposureMode(1);
            }
            // If all three automatic modes were refused, the mode is still 1, so this reload shows
            // the box unchecked again.
            updateControls(cam);
        } else if (v.getId() == R.id.checkBoxWhiteBalance) {
            final CheckBox checkBox = (CheckBox) v;

            // Each remaining box sets its auto flag from its new checked state, then the panel
            // reloads to show what the camera accepted.
            cam.setAutoWhiteBalance(checkBox.isChecked());
            updateControls(cam);
        } else if (v.getId() == R.id.checkBoxAutoFocus) {
            final CheckBox checkBox = (CheckBox) v;

            cam.setAutoFocus(checkBox.isChecked());
            updateControls(cam);
        } else if (v.getId() == R.id.checkBoxContrast) {
            final CheckBox checkBox = (CheckBox) v;

            cam.setAutoContrast(checkBox.isChecked());
            updateControls(cam);
        } else if (v.getId() == R.id.checkBoxHue) {
            final CheckBox checkBox = (CheckBox) v;

            cam.setAutoHue(checkBox.isChecked());
            updateControls(cam);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Saving needs the service, camera cameraId and a device description; if any is missing,
        // nothing is saved.
        final USBCameraService service = (USBCameraService) AppUtils.getReferent(serviceRef);
        if (service == null) return;
        final UVCCamera camera = service.getCamera(cameraId);
        if (camera == null) return;
        final String id = USBCameraService.describeDevice(camera.getUsbDevice());
        if (id == null) return;
        // Loads parameters if they are not cached yet, so the getters below return camera values.
        if (!camera.paramsLoaded)
            camera.cacheParams();
        try {
            // Pan, tilt, roll and the auto contrast and hue flags are not among the keys stored
            // here.
            final JSONObject cameraSettings = new JSONObject();
            cameraSettings.put("brightness", camera.getBrightness());
            cameraSettings.put("contrast", camera.getContrast());
            cameraSettings.put("hue", camera.getHue());
            cameraSettings.put("saturation", camera.getSaturation());
            cameraSettings.put("sharpness", camera.getSharpness());

            cameraSettings.put("gamma", camera.getGamma());
            cameraSettings.put("white_balance", camera.getWhiteBalance());
            cameraSettings.put("back_light_comp", camera.getBacklightComp());
            cameraSettings.put("gain", camera.getGain());

            cameraSettings.put("focus", camera.getFocus());
            cameraSettings.put("zoom", camera.getZoom());
            cameraSettings.put("exposure", camera.getExposure());
            cameraSettings.put("iris", camera.getIris());

            cameraSettings.put("auto_focus", camera.getAutoFocus());
            cameraSettings.put("auto_white_balance", camera.getAutoWhiteBalance());
            cameraSettings.put("exposure_mode", camera.getExposureMode());
            cameraSettings.put("powerline_frequency", camera.getPowerlineFrequency());

            final SharedPreferences prefs = service.prefs;
            // All cameras share one preference entry holding a JSON object keyed by device
            // description; a missing or unparseable value starts a fresh object.
            String j = prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", "");
            JSONObject allSettings;
            try {
                allSettings = new JSONObject(j);
            } catch (Exception e) {
                allSettings = new JSONObject();
            }
            // Replaces only this device's entry and keeps the entries of other devices.
            allSettings.put(id, cameraSettings);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", allSettings.toString());
            // commit writes synchronously on the calling thread; any exception while building or
            // saving the JSON is caught, and the save is skipped.
            editor.commit();
        } catch (Exception e) {
        }
    }
}
