/*
 * Shows a volume overlay and sets the music stream volume from a fractional gesture delta. init
 * reads the stream's maximum and current volume, inflates the overlay, hides its volume panel and
 * builds a GestureDetector whose listener is given this view. adjustVolume shows the panel, scales
 * the delta by the maximum, clamps the result, applies it to the stream, then picks an icon and a
 * progress value from the resulting percentage.
 */
package com.gallalio.android.VolumeView;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gallalio.android.usbdualcamera.R;

import unnamed.VolumeGestureListener;

public class VolumeView extends FrameLayout {

    public AudioManager audioManager;
    /**
     * -1 marks "not yet read"; init overwrites it, and adjustVolume reads it again from the
     * AudioManager if it is still -1.
     */
    public int currentVolume = -1;
    public int maxVolume;
    public ProgressBar centerProgress;
    public GestureDetector gestureDetector;

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); // 初始化为系统音量
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        LayoutInflater.from(context).inflate(R.layout.volume_view, this);

        centerProgress = findViewById(R.id.progress_center);

        gestureDetector = new GestureDetector(context, new VolumeGestureListener(context, this));
        // 隐藏音量控制
        findViewById(R.id.volume).setVisibility(GONE);
    }

    public final void adjustVolume(float deltaY) {

        findViewById(R.id.volume).setVisibility(VISIBLE);
        // Negative readings are clamped to 0 so the sum below starts from a valid base.
        if (currentVolume == -1) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume < 0) {
                currentVolume = 0;
            }
        }
        // currentVolume is not updated after the volume is set, so every delta is measured from
        // the same stored base; e.g. maxVolume 15, base 5, deltaY 0.2 gives (int)3.0 + 5 = 8, and
        // deltaY -0.5 gives -7 + 5 = -2, clamped to 0.
        int index = (int) (maxVolume * deltaY) + currentVolume;
        if (index > maxVolume) { // 限定最大音量
            index = maxVolume;
        }
        if (index < 0) {
            index = 0;
        }

        // 变更音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // 变更进度条
        int i = index * 100 / maxVolume;
        // The percentage picks the icon: index 8 of 15 gives 800 / 15 = 53, so the 30–60 icon is
        // shown; only exactly 0 gets the muted icon. Volume was set with flag 0, so no system
        // volume UI appears and this overlay is the only feedback.
        if(i>60){
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg);
        }else if(i>30){
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_60);
        }else if(i>0){
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_30);
        }else {
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_0);
        }
        centerProgress.setProgress(i);
    }
}
