/*
 * One callback object serving three roles, with target cast to the class each role needs: a
 * CommonFragment for the codec list preference, a USBCameraService for error reports and a
 * BaseAppActivity for rewarded ads. A target of the wrong class throws ClassCastException in that
 * callback. The preference handler accepts a codec index only if the matching encoder can be
 * created, and it caches each probe result in static VideoEncoder fields.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.gallalio.android.USBVideo.IErrorCallback;
import com.gallalio.android.usbdualcamera.BaseAppActivity;
import com.gallalio.android.usbdualcamera.PrefFragment.CommonFragment;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

public class TaggedHolder
        implements OnUserEarnedRewardListener,
        Preference.OnPreferenceChangeListener,
        IErrorCallback {

    public final int type;

    public Object target;

    public TaggedHolder(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        ListPreference listPreference = (ListPreference) preference;
        CharSequence[] entries = listPreference.getEntries();
        Context context = ((CommonFragment) target).getContext();
        // With no context no toast can be shown, so the change is accepted with no check and no
        // summary update.
        if (context == null) {
            return true;
        }
        try {
            // The value is the entry index as a string; for example "1" selects HEVC and must pass
            // the probe below before entries[1] becomes the summary.
            int index = Integer.parseInt((String) obj);
            if (index == 1) {
                if (VideoEncoder.hwEncoderCached == null) {
                    try {
                        // Probes support by creating and at once releasing an encoder; any failure
                        // marks the codec unsupported.
                        MediaCodec.createEncoderByType("video/hevc").release();
                        VideoEncoder.hwEncoderCached = Boolean.TRUE;
                    } catch (Exception e) {
                        VideoEncoder.hwEncoderCached = Boolean.FALSE;
                    }
                }
                if (!VideoEncoder.hwEncoderCached) {
                    Toast.makeText(context, R.string.hevc_not_support, Toast.LENGTH_LONG).show();
                    // Returning false rejects the change, so the stored value stays as it was.
                    return false;
                }
            } else if (index == 2) {
                // AV1 is probed only on API 29 or later; earlier devices are refused outright.
                if (Build.VERSION.SDK_INT < 29) {
                    Toast.makeText(context, R.string.av1_version_required, Toast.LENGTH_LONG).show();
                    return false;
                }
                boolean supported = false;
                if (Build.VERSION.SDK_INT >= 29) {
                    if (VideoEncoder.swEncoderCached == null) {
                        try {
                            MediaCodec.createEncoderByType("video/av01").release();
                            VideoEncoder.swEncoderCached = Boolean.TRUE;
                        } catch (Exception e) {
                            VideoEncoder.swEncoderCached = Boolean.FALSE;
                        }
                    }
                    supported = VideoEncoder.swEncoderCached;
                } else {
                    MediaCodecInfo[] infos = VideoEncoder.codecInfos;
                }
                if (!supported) {
                    Toast.makeText(context, R.string.av1_not_support, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            // An index outside entries, a non-numeric value or a failed cast ends in the catch
            // below, which rejects the change.
            preference.setSummary(entries[index]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onError(int code, String message) {
        USBCameraService service = (USBCameraService) target;
        // Packs the holder, code and message into a task and hands it to the service instead of
        // handling the error here.
        CallbackTask task = new CallbackTask(this, code, message, 7);
        SparseIntArray sparseIntArray = USBCameraService.deviceIdCounts;
        service.postTask(task);
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        BaseAppActivity baseAppActivity = (BaseAppActivity) target;
        // The reference to the ad is dropped whatever the amount.
        baseAppActivity.rewardedAd = null;
        int amount = rewardItem.getAmount();
        rewardItem.getType();
        // Only a positive amount disables ads; the flag and the millisecond timestamp are static,
        // so every BaseAppActivity sees them, and then onAdsInitialized is called on this
        // activity.
        if (amount > 0) {
            BaseAppActivity.adsDisabled = true;
            BaseAppActivity.lastAdTime = System.currentTimeMillis();
            baseAppActivity.onAdsInitialized();
        }
    }
}
