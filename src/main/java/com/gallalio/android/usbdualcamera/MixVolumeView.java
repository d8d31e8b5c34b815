/*
 * Dialog body with four volume sliders, each feeding one mixing gain of USBCameraService.
 * initViews inflates the layout and routes all four seek bars to this view's listener, which tells
 * them apart by view id. The service is reached through serviceRef, which other code sets. While
 * that reference is unset or its service is gone, moving a slider changes neither the service nor
 * the percentage labels.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.lang.ref.WeakReference;

import unnamed.AppUtils;

public class MixVolumeView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public TextView usbAudioLabel;
    public TextView usbAudioSecondaryLabel;
    public TextView usbAudioVolText;
    public TextView usbAudioSecondaryVolText;
    public TextView builtInMicVolText;
    public TextView audioOutputVolText;
    public AppCompatSeekBar usbAudioSeekBar;
    public AppCompatSeekBar usbAudioSecondarySeekBar;
    public AppCompatSeekBar builtInMicSeekBar;
    public AppCompatSeekBar audioOutputSeekBar;
    /**
     * Weak, so this view does not keep the service alive; it is read again on each slider change.
     */
    public WeakReference serviceRef;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are applied, so programmatic setProgress calls do not write back into
        // the service.
        if (fromUser) {
            USBCameraService service = (USBCameraService) AppUtils.getReferent(serviceRef);
            if (service != null) {
                // Progress is read as a percentage: 75 becomes a gain of 0.75, and the label shows
                // 75%.
                float vol = progress * 1.0f / 100;
                if (seekBar.getId() == R.id.sb_usb_audio) {
                    // The primary USB audio slider writes the service's micVolume field.
                    service.micVolume = vol;
                    usbAudioVolText.setText(progress + "%");
                } else if (seekBar.getId() == R.id.sb_usb_audio_secondary) {
                    service.usbAudioSecondaryMixVolume = vol;
                    usbAudioSecondaryVolText.setText(progress + "%");
                } else if (seekBar.getId() == R.id.sb_built_in_mic) {
                    service.builtInMicMixVolume = vol;
                    builtInMicVolText.setText(progress + "%");
                } else if (seekBar.getId() == R.id.sb_audio_output) {
                    service.outputMixGain = vol;
                    audioOutputVolText.setText(progress + "%");
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public MixVolumeView(Context context) {
        super(context);
    }

    public MixVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MixVolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Must run before any slider is touched; the two- and three-argument constructors call it.
     */
    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_mix_volume, this);
        usbAudioLabel = (TextView) findViewById(R.id.tv_usb_audio);
        usbAudioSecondaryLabel = (TextView) findViewById(R.id.tv_usb_audio_secondary);
        usbAudioVolText = (TextView) findViewById(R.id.tv_usb_audio_vol);
        usbAudioSecondaryVolText = (TextView) findViewById(R.id.tv_usb_audio_secondary_vol);
        builtInMicVolText = (TextView) findViewById(R.id.tv_built_in_mic_vol);
        audioOutputVolText = (TextView) findViewById(R.id.tv_audio_output_vol);
        usbAudioSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_usb_audio);
        usbAudioSecondarySeekBar = (AppCompatSeekBar) findViewById(R.id.sb_usb_audio_secondary);
        builtInMicSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_built_in_mic);
        audioOutputSeekBar = (AppCompatSeekBar) findViewById(R.id.sb_audio_output);

        usbAudioSeekBar.setOnSeekBarChangeListener(this);
        usbAudioSecondarySeekBar.setOnSeekBarChangeListener(this);
        builtInMicSeekBar.setOnSeekBarChangeListener(this);
        audioOutputSeekBar.setOnSeekBarChangeListener(this);
    }
}
