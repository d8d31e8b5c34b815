/*
 * Adapts a UnifiedNativeAdMapper to the NativeAdAdapterBase contract by forwarding each call to
 * the wrapped mapper. Views and maps arriving as BinderContract handles are unwrapped through
 * ObjectWrapper before being passed on, and views going back out are wrapped in new ObjectWrapper
 * instances. Images are copied into NativeImageImpl objects. A missing icon, star rating, video
 * controller or view is reported as null or -1.0. No state is kept beyond the mapper reference.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.internal.client.zzea;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class UnifiedNativeAdWrapper extends NativeAdAdapterBase {
    /**
     * Every call delegates to this mapper; it is set once in the constructor and never replaced.
     */
    public final UnifiedNativeAdMapper mapper;

    public UnifiedNativeAdWrapper(UnifiedNativeAdMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public final void trackViews(BinderContract contract, BinderContract contract2, BinderContract contract3) {
            // Both maps arrive wrapped; the casts throw ClassCastException if the unwrapped
            // objects are not HashMaps.
            HashMap clickableViews = (HashMap) ObjectWrapper.unwrap(contract2);
            HashMap nonClickableViews = (HashMap) ObjectWrapper.unwrap(contract3);
            // The first handle must unwrap to a View; it is passed ahead of the clickable and
            // non-clickable maps.
            mapper.trackViews((View) ObjectWrapper.unwrap(contract), clickableViews, nonClickableViews);
    }

    @Override
    public final void destroy() {
            mapper.destroy();
    }

    @Override
    public final void handleClick(BinderContract contract) {
            mapper.handleClick((View) ObjectWrapper.unwrap(contract));
    }

    @Override
    public final void untrackView(BinderContract contract) {
            mapper.untrackView((View) ObjectWrapper.unwrap(contract));
    }

    @Override
    public final void recordImpression() {
            mapper.recordImpression();
    }

    @Override
    public final float getDuration() {
            return mapper.getDuration();
    }

    @Override
    public final float getCurrentTime() {
            return mapper.getCurrentTime();
    }

    @Override
    public final String getHeadline() {
            return mapper.getHeadline();
    }

    @Override
    public final List getImages() {
        List<NativeAd.Image> images = mapper.getImages();
        // A null image list from the mapper yields an empty list, never null; each entry is copied
        // field by field into a NativeImageImpl whose last argument is null.
        final List<NativeImage> nativeImages = new ArrayList<>();
        if (images != null) {
            for (NativeAd.Image image : images) {
                nativeImages.add(
                        new NativeImageImpl(image.getDrawable(), image.getUri(),
                                image.getScale(), image.zza(), image.zzb(), null)
                );
            }
        }
        return nativeImages;
    }

    @Override
    public final String getBody() {
            return mapper.getBody();
    }

    @Override
    public final NativeImage getIcon() {
            final NativeAd.Image icon = mapper.getIcon();
            // Unlike getImages, a missing icon yields null rather than an empty value.
            if (icon != null) {
                return new NativeImageImpl(icon.getDrawable(), icon.getUri(),
                        icon.getScale(), icon.zza(), icon.zzb(), null);
            }
            return null;
    }

    @Override
    public final String getCallToAction() {
            return mapper.getCallToAction();
    }

    @Override
    public final String getAdvertiser() {
            return mapper.getAdvertiser();
    }

    @Override
    public final double getStarRating() {
            // A null rating becomes -1.0 as a no-rating marker, while a rating of 4.5 comes back
            // unchanged as 4.5; the mapper is queried twice.
            return mapper.getStarRating() != null ? (double) mapper.getStarRating() : -1.0d;
    }

    @Override
    public final String getStore() {
            return mapper.getStore();
    }

    @Override
    public final String getPrice() {
            return mapper.getPrice();
    }

    @Override
    public final zzea getVideoController() {
            // zzc() is called twice; when it returns null, null is returned instead of calling
            // zzb().
            return mapper.zzc() != null ? mapper.zzc().zzb() : null;
    }

    @Override
    public final VideoController getAdapter() {
        // No adapter-level VideoController is supplied, so callers always get null here.
        return null;
    }

    @Override
    public final BinderContract getAdChoicesContent() {
            View adChoicesContent = mapper.getAdChoicesContent();
            // A missing view returns null instead of a wrapper around null; the media and video
            // media views below follow the same pattern.
            if (adChoicesContent == null) {
                return null;
            }
            return new ObjectWrapper(adChoicesContent);
    }

    @Override
    public final BinderContract getMediaView() {
            View mediaView = mapper.zzd();
            if (mediaView == null) {
                return null;
            }
            return new ObjectWrapper(mediaView);
    }

    @Override
    public final BinderContract getVideoMediaView() {
        // Held as Object rather than View, but wrapped and null-checked the same way.
        Object videoMediaView = mapper.zze();
        if (videoMediaView == null) {
            return null;
        }
        return new ObjectWrapper(videoMediaView);
    }

    @Override
    public final Bundle getExtras() {
            return mapper.getExtras();
    }

    @Override
    public final boolean getOverrideImpressionRecording() {
            return mapper.getOverrideImpressionRecording();
    }

    @Override
    public final boolean getOverrideClickHandling() {
            return mapper.getOverrideClickHandling();
    }

    @Override
    public final float getMediaContentAspectRatio() {
        return mapper.getMediaContentAspectRatio();
    }
}
