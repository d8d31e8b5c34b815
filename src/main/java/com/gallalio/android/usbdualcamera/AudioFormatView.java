/*
 * A LinearLayout that inflates the audio-format layout and keeps its bit-depth, sample-rate and
 * channel spinners; only the two attribute constructors inflate it, so with the context-only
 * constructor the spinner fields stay null.
 */
package com.gallalio.android.usbdualcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

public class AudioFormatView extends LinearLayout {
    public AppCompatSpinner bitSpinner;
    public AppCompatSpinner sampleRateSpinner;
    public AppCompatSpinner channelSpinner;

    public AudioFormatView(Context context) {
        super(context);
    }
    public AudioFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AudioFormatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_audio_format, this);

        bitSpinner = findViewById(R.id.sp_bit);
        sampleRateSpinner = findViewById(R.id.sp_sample_rate);
        channelSpinner = findViewById(R.id.sp_channel);
    }
}
