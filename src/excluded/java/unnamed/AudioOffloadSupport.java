/*
 * Decides whether a given audio format can be played through hardware offload on this device,
 * returning DEFAULT_UNSUPPORTED at the first check that fails. getOffloadSupport rejects API
 * levels below 29, a sampleRate of -1, unmapped encodings, API levels too low for the encoding and
 * invalid channel layouts. It then asks AudioManager using the call that suits the running API
 * level. Whether speed changes can be offloaded is read once from an AudioManager parameter
 * through the kept context and cached in variableRateSupported. release clears the context, so a
 * lookup that has not yet been cached then reports false.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

public final class AudioOffloadSupport {

  public AudioOffloadSupport(Context context) {
    // Keeps only the application context; a null argument leaves context null, which makes the
    // variable-rate lookup report false.
    this.context = context == null ? null : context.getApplicationContext();
  }

  public boolean release() {
    boolean wasListenerChanged =
        ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) context);
    context = null;
    return wasListenerChanged;
  }

  public OffloadSupportResult getOffloadSupport(AudioAttributes audioAttributes, FormatInfo format) {
    // These getClass calls throw NullPointerException on a null format or null attributes before
    // any other work is done.
    format.getClass();
    audioAttributes.getClass();
    if (Build.VERSION.SDK_INT < 29 || format.sampleRate == -1) {
      return OffloadSupportResult.DEFAULT_UNSUPPORTED;
    }
    Context applicationContext = (Context) context;
    Boolean variableRateSupported = (Boolean) this.variableRateSupported;
    boolean variableRateOffloadSupported;
    if (variableRateSupported != null) {
      variableRateOffloadSupported = variableRateSupported;
    } else {
      // The result is cached after the first lookup.
      if (applicationContext != null) {
        String parameters =
            AudioManagerCompat.getAudioManager(applicationContext)
                .getParameters("offloadVariableRateSupported");
        // Only the exact reply offloadVariableRateSupported=1 counts as support; a null or any
        // other reply stores false.
        this.variableRateSupported =
            parameters != null && parameters.equals("offloadVariableRateSupported=1");
      } else {
        this.variableRateSupported = Boolean.FALSE;
      }
      variableRateOffloadSupported = (Boolean) this.variableRateSupported;
    }

    String sampleMimeType = format.sampleMimeType;
    sampleMimeType.getClass();
    int encoding = AudioUtil.getEncoding(sampleMimeType, format.codecs);
    // An encoding of 0 from getEncoding is treated as no match and rejected.
    if (encoding == 0) {
      return OffloadSupportResult.DEFAULT_UNSUPPORTED;
    }
    // Lowest API level at which offload is considered for the encoding.
    int minSdkVersion;
    // Unlisted encodings get Integer.MAX_VALUE and so are never offloaded; since API levels below
    // 29 were already rejected, thresholds of 28 or lower never fail here, while encoding 20 on
    // API 29 needs 30 and is rejected.
    switch (encoding) {
      case 2:
      case 3:
        minSdkVersion = 3;
        break;
      case 4:
      case 5:
      case 6:
        minSdkVersion = 21;
        break;
      case 7:
      case 8:
        minSdkVersion = 23;
        break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 15:
      case 16:
      case 17:
      case 18:
        minSdkVersion = 28;
        break;
      case 14:
        minSdkVersion = 25;
        break;
      case 20:
        minSdkVersion = 30;
        break;
      case 21:
      case 22:
        minSdkVersion = 31;
        break;
      case 30:
      case 31:
        minSdkVersion = 34;
        break;
      default:
        minSdkVersion = Integer.MAX_VALUE;
        break;
    }
    if (Build.VERSION.SDK_INT < minSdkVersion) {
      return OffloadSupportResult.DEFAULT_UNSUPPORTED;
    }
    int channelConfig = format.channelMask;
    // A channelMask of -1 falls back to a channel configuration derived from channelCount.
    if (channelConfig == -1) {
      channelConfig = MediaUtil.getAudioTrackChannelConfig(format.channelCount);
    }
    if (channelConfig == AudioFormat.CHANNEL_INVALID) {
      return OffloadSupportResult.DEFAULT_UNSUPPORTED;
    }
    AudioFormat audioFormat;
    try {
      audioFormat =
          new AudioFormat.Builder()
              .setSampleRate(format.sampleRate)
              .setChannelMask(channelConfig)
              .setEncoding(encoding)
              .build();
    } catch (IllegalArgumentException e) {
      // AudioFormat.Builder.build() can throw IllegalArgumentException if the parameters are bad.
      return OffloadSupportResult.DEFAULT_UNSUPPORTED;
    }
    // From API 33 one bit field answers both the offload and the gapless question.
    if (Build.VERSION.SDK_INT >= 33) {
      int directPlaybackSupport =
          AudioManager.getDirectPlaybackSupport(audioFormat, audioAttributes.getPlatformAttributes());
      if ((directPlaybackSupport & AudioManager.DIRECT_PLAYBACK_OFFLOAD_SUPPORTED) == 0) {
        return OffloadSupportResult.DEFAULT_UNSUPPORTED;
      }
      boolean gaplessSupported =
          (directPlaybackSupport & AudioManager.DIRECT_PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED)
              == AudioManager.DIRECT_PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED;
      OffloadSupportBuilder builder = new OffloadSupportBuilder();
      builder.formatSupported = true;
      builder.gaplessSupported = gaplessSupported;
      builder.speedChangeSupported = variableRateOffloadSupported;
      return builder.build();
    } else if (Build.VERSION.SDK_INT >= 31) {
      int audioOffloadSupport =
          AudioManager.getPlaybackOffloadSupport(audioFormat, audioAttributes.getPlatformAttributes());
      if (audioOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_NOT_SUPPORTED) {
        return OffloadSupportResult.DEFAULT_UNSUPPORTED;
      }
      OffloadSupportBuilder builder = new OffloadSupportBuilder();
      boolean gaplessOffloadSupport =
          Build.VERSION.SDK_INT > 32
              && audioOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED;
      builder.formatSupported = true;
      builder.gaplessSupported = gaplessOffloadSupport;
      builder.speedChangeSupported = variableRateOffloadSupported;
      return builder.build();
    } else {
      // Below API 31 the platform gives only a yes-or-no answer, so gaplessSupported is left
      // unset.
      if (!AudioManager.isOffloadedPlaybackSupported(
          audioFormat, audioAttributes.getPlatformAttributes())) {
        return OffloadSupportResult.DEFAULT_UNSUPPORTED;
      } else {
        OffloadSupportBuilder builder = new OffloadSupportBuilder();
        builder.formatSupported = true;
        builder.speedChangeSupported = variableRateOffloadSupported;
        return builder.build();
      }
    }
  }

  /**
   * Boxed Boolean cache of the variable-rate lookup; it stays null until getOffloadSupport first
   * fills it.
   */
  public Object variableRateSupported;
  public Object context;

  /**
   * Leaves context and the cache null, so the variable-rate lookup will report false.
   */
  public AudioOffloadSupport() {}

}
