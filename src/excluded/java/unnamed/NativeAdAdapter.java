/*
 * Adapts a NativeAdMapper to the NativeAdAdapterBase contract, mostly by forwarding each call to
 * the wrapped mapper. Views and view maps arrive wrapped in BinderContract objects and are
 * unwrapped through ObjectWrapper before they reach the mapper. Views coming back from the mapper
 * are wrapped in new ObjectWrapper instances, or returned as null. Images are copied into
 * NativeImageImpl objects, and a missing star rating becomes -1.0. The video controller, media
 * content and AdChoices view are not supplied, and their getters return null.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.internal.client.zzea;
import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class NativeAdAdapter extends NativeAdAdapterBase {
    /**
     * Source of every ad asset and the target of every tracking call; it is set once in the
     * constructor and never replaced.
     */
    public final NativeAdMapper mapper;

    /**
     * Constructs an instance of the adapter wrapping the given mapper.
     */
    public NativeAdAdapter(NativeAdMapper mapper) {
        super();
        this.mapper = mapper;
    }

    /**
     * Corresponds to
     * {@link com.google.android.gms.ads.mediation.NativeAdMapper#trackViews(View, Map, Map)}.
     */
    @Override
    public final void trackViews(BinderContract view, BinderContract clickable, BinderContract nonClickable) {
        // Both wrapped objects must hold HashMap instances, or these casts throw
        // ClassCastException before the mapper is called.
        HashMap clickableViews = (HashMap) ObjectWrapper.unwrap(clickable);
        HashMap nonClickableViews = (HashMap) ObjectWrapper.unwrap(nonClickable);
        // The wrapped view must be a View; the two maps go to the mapper as the unwrapped
        // HashMaps, without copying.
        this.mapper.trackViews((View)(ObjectWrapper.unwrap(view)), clickableViews, nonClickableViews);
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#destroy()}.
     */
    @Override
    public final void destroy() {
        this.mapper.destroy();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#handleClick(View)}.
     */
    @Override
    public final void handleClick(BinderContract view) {
        this.mapper.handleClick((View) ObjectWrapper.unwrap(view));
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#untrackView(View)}.
     */
    @Override
    public final void untrackView(BinderContract view) {
        this.mapper.untrackView((View) ObjectWrapper.unwrap(view));
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#recordImpression()}.
     */
    @Override
    public final void recordImpression() {
        this.mapper.recordImpression();
    }

    /**
     * Corresponds to
     * {@link com.google.android.gms.ads.mediation.NativeAdMapper#getMediaContentAspectRatio()}.
     */
    @Override
    public final float getMediaContentAspectRatio() {
        return this.mapper.getMediaContentAspectRatio();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getCurrentTime()}.
     */
    @Override
    public final float getCurrentTime() {
        return this.mapper.getCurrentTime();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getDuration()}.
     */
    @Override
    public final float getDuration() {
        return this.mapper.getDuration();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getAdvertiser()}.
     */
    @Override
    public final String getAdvertiser() {
        return this.mapper.getAdvertiser();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getBody()}.
     */
    @Override
    public final String getBody() {
        return this.mapper.getBody();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getCallToAction()}.
     */
    @Override
    public final String getCallToAction() {
        return this.mapper.getCallToAction();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getHeadline()}.
     */
    @Override
    public final String getHeadline() {
        return this.mapper.getHeadline();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getImages()}.
     */
    @Override
    public final List getImages() {
        // The mapper may return null; that case falls through to an empty list, so callers never
        // receive null here.
        List<NativeAd.Image> images = this.mapper.getImages();
        ArrayList result = new ArrayList();
        if (images != null) {
            for (NativeAd.Image image : images) {
                // Copies each mapper image into a NativeImageImpl with its drawable, URI and scale
                // plus the values of zza and zzb; the last argument is always null.
                NativeImageImpl nativeImage = new NativeImageImpl(image.getDrawable(), image.getUri(), image.getScale(), image.zza(), image.zzb(), null);
                result.add(nativeImage);
            }
        }
        return result;
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getIcon()}.
     */
    @Override
    public final NativeImage getIcon() {
        // Same conversion as getImages, applied to a single image; a null icon gives null instead
        // of an empty value.
        NativeAd.Image icon = this.mapper.getIcon();
        if (icon != null) {
            return new NativeImageImpl(icon.getDrawable(), icon.getUri(), icon.getScale(), icon.zza(), icon.zzb(), null);
        }
        return null;
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getStore()}.
     */
    @Override
    public final String getStore() {
        return this.mapper.getStore();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getPrice()}.
     */
    @Override
    public final String getPrice() {
        return this.mapper.getPrice();
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getStarRating()}.
     */
    @Override
    public final double getStarRating() {
        double rating;
        // A null rating maps to -1.0 as a marker for absence, since a primitive double cannot hold
        // null; for example, 4.5 stays 4.5.
        if (this.mapper.getStarRating() != null) {
            rating = this.mapper.getStarRating();
        } else {
            rating = -1.0;
        }
        return rating;
    }

    @Override
    public final zzea getVideoController() {
        return null;
    }

    @Override
    public final MediaContentInfo getMediaContent() {
        return null;
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getAdChoicesContent()}.
     */
    @Override
    public final BinderContract getAdChoicesContent() {
        BinderContract result;
        // The View is handed back wrapped in an ObjectWrapper, so callers unwrap it the same way
        // trackViews unwraps its inputs.
        View adChoicesContent = this.mapper.getAdChoicesContent();
        if (adChoicesContent == null) {
            result = null;
        } else {
            result = new ObjectWrapper(adChoicesContent);
        }
        return result;
    }

    @Override
    public final BinderContract getMediaView() {
        BinderContract result;
        // Takes the media view from the mapper's zza method and wraps it like the AdChoices
        // content; a null view yields null.
        View mediaView = this.mapper.zza();
        if (mediaView == null) {
            result = null;
        } else {
            result = new ObjectWrapper(mediaView);
        }
        return result;
    }

    @Override
    public final BinderContract getAdChoicesView() {
        return null;
    }

    /**
     * Corresponds to {@link com.google.android.gms.ads.mediation.NativeAdMapper#getExtras()}.
     */
    @Override
    public final Bundle getExtras() {
        return this.mapper.getExtras();
    }

    /**
     * Corresponds to
     * {@link com.google.android.gms.ads.mediation.NativeAdMapper#getOverrideClickHandling()}.
     */
    @Override
    public final boolean getOverrideClickHandling() {
        return this.mapper.getOverrideClickHandling();
    }

    /**
     * Corresponds to
     * {@link com.google.android.gms.ads.mediation.NativeAdMapper#getOverrideImpressionRecording()}.
     */
    @Override
    public final boolean getOverrideImpressionRecording() {
        return this.mapper.getOverrideImpressionRecording();
    }
}
