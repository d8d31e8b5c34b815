/*
 * Options panel for the internal-camera overlay: it inflates its layout, keeps references to its
 * spinners, seek bars, switch and check box, and relabels three percentage captions as their seek
 * bars move. saveOptions copies the current choices into a LevelMeter's public fields as spinner
 * positions and raw progress values, so the order of each spinner's items sets what is stored. The
 * spinner selection and touch-tracking callbacks do nothing, and saveOptions does not read
 * screenSwitch or cameraSpinner.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import unnamed.LevelMeter;

public class InternalCameraOptionsView extends LinearLayout
        implements android.widget.SeekBar.OnSeekBarChangeListener, android.widget.AdapterView.OnItemSelectedListener {

    public AppCompatSpinner cameraSpinner;
    public AppCompatSpinner positionSpinner;
    public TextView pipSizeText;
    public AppCompatSeekBar pipWidthSeekBar;
    public TextView pipPaddingText;
    public AppCompatSeekBar pipPaddingSeekBar;
    public TextView uiOpacityText;
    public AppCompatSeekBar uiOpacitySeekBar;
    public AppCompatSpinner overlayQualitySpinner;
    public AppCompatSpinner rotateSpinner;
    public SwitchCompat screenSwitch;
    public CheckBox keepOnBackgroundCheckBox;

    /**
     * Takes the MainActivity itself as the inflating context.
     */
    public InternalCameraOptionsView(MainActivity context) {
        super(context);
        initViews();
    }
    public InternalCameraOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InternalCameraOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_internal_camera_options, this);

        pipSizeText = findViewById(R.id.tv_pip_size);
        pipPaddingText = findViewById(R.id.tv_pip_padding);
        uiOpacityText = findViewById(R.id.tv_ui_opacity);
        screenSwitch = findViewById(R.id.sw_screen);
        cameraSpinner = findViewById(R.id.sp_camera);
        positionSpinner = findViewById(R.id.sp_position);
        overlayQualitySpinner = findViewById(R.id.sp_overlay_quality);
        rotateSpinner = findViewById(R.id.sp_rotate);
        pipWidthSeekBar = findViewById(R.id.sb_pip_w_percent);
        pipPaddingSeekBar = findViewById(R.id.sb_pip_padding_percent);
        uiOpacitySeekBar = findViewById(R.id.sb_ui_opacity_percent);
        keepOnBackgroundCheckBox = findViewById(R.id.cb_keep_on_background);

        // This view is registered as the camera spinner's listener, but both selection callbacks
        // are empty.
        cameraSpinner.setOnItemSelectedListener(this);
        pipWidthSeekBar.setOnSeekBarChangeListener(this);
        pipPaddingSeekBar.setOnSeekBarChangeListener(this);
        uiOpacitySeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // One listener serves all three seek bars, dispatched by view id; e.g. progress 25 on the
        // PiP width bar sets the caption to the pip_size string followed by " (25%)". Captions
        // keep their layout text until a bar's progress first changes.
        int id = seekBar.getId();
        if (id == R.id.sb_pip_w_percent) {
            pipSizeText.setText(getContext().getString(R.string.pip_size) + " (" + seekBar.getProgress() + "%)");
        } else if (id == R.id.sb_pip_padding_percent) {
            pipPaddingText.setText(getContext().getString(R.string.pip_padding) + " (" + seekBar.getProgress() + "%)");
        } else if (id == R.id.sb_ui_opacity_percent) {
            uiOpacityText.setText(getContext().getString(R.string.overlay_ui_opacity) + " (" + seekBar.getProgress() + "%)");
        }
    }

    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Copies the selections into levelView, which must not be null; e.g. the third position item
     * stores 2 and a padding bar at 10 stores 10.
     */
    public final void saveOptions(LevelMeter levelView) {
        levelView.position = positionSpinner.getSelectedItemPosition();
        levelView.overlayQuality = overlayQualitySpinner.getSelectedItemPosition();
        levelView.rotation = rotateSpinner.getSelectedItemPosition();
        levelView.pipWidthPercent = pipWidthSeekBar.getProgress();
        levelView.pipPaddingPercent = pipPaddingSeekBar.getProgress();
        levelView.uiOpacityPercent = uiOpacitySeekBar.getProgress();
        levelView.keepOnBackground = keepOnBackgroundCheckBox.isChecked();
    }
}
