/*
 * Creates and loads full-screen RTB ads in three formats chosen by the format field: 0 is app
 * open, 1 is interstitial, and any other value is rewarded. createAd builds a manager, the request
 * and ad modules, and a component from the provider held in config. It feeds the component's load
 * task back into the manager, sets a bundle of the component's listener sets as the delegate of
 * the holder's listener, and returns the component's ad result. loadAd instead asks the holder's
 * adapter binder to load the ad, passing the bid response, the server parameters, the request
 * parcel, the wrapped context and a callback for the format.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.internal.util.zze;

public final class RtbAdLoader implements RtbAdapterHandler {
    /**
     * Selects the branch in both createAd and loadAd; values other than 0 and 1 fall to the
     * rewarded branch.
     */
    public final int format;
    public final Context context;
    /**
     * Cast in createAd to the provider type that matches format (app open, interstitial or
     * rewarded), so a mismatched pair throws ClassCastException.
     */
    public final Object config;

    public RtbAdLoader(int format, Context context, Object config) {
        this.format = format;
        this.context = context;
        this.config = config;
    }

    @Override
    public final Object createAd(RtbRequestContext requestContext, RtbAdConfiguration configuration, NativeAdRequestHolder nativeAdRequestHolder) {
        // Every branch follows the same order: manager, then modules, then the component, then the
        // load task written back into the manager, then the listener delegate, then the result.
        switch (this.format) {
            case 0: {
                // AppOpenAdManager serves all three formats, which differ only in the AdFormat
                // passed. It is created first because the ad module wraps it, and the component is
                // later built from that module.
                AppOpenAdManager appOpenAdManager = new AppOpenAdManager(configuration, (RtbAdapterBinder) nativeAdRequestHolder.adapter, AdFormat.APP_OPEN_AD);
                RtbRequestModule requestModule = new RtbRequestModule(requestContext, configuration, nativeAdRequestHolder.adapterName);
                FullScreenAdModule adModule = new FullScreenAdModule(appOpenAdManager, null, 15, false);
                // Only the app-open branch builds an AdDisplayModule, taken from the
                // configuration's display settings.
                AdDisplayModule displayModule = new AdDisplayModule(configuration.displaySettings, 3);
                AppOpenComponentProviderImpl provider = (AppOpenComponentProviderImpl) this.config;
                AppOpenAdComponent component = new AppOpenAdComponent(provider.rootComponent, provider.parentComponent, requestModule, adModule, displayModule);
                // The load task is assigned after construction because the component depends on
                // the module that holds the manager. The delegate set next collects ten listener
                // sets, nine from the component and the app-event set from its parent component.
                appOpenAdManager.loadTask = component.loadTask();
                ((NativeAdListener) nativeAdRequestHolder.listener)
                        .setDelegate(new AdListenerBundle((AdClickListenerSet) component.clickListeners.get(),
                        (AdImpressionListenerSet) component.impressionListeners.get(),
                        (AdEventListenerSet) component.eventListeners.get(),
                        (AdFailureListenerSet) component.failureListeners.get(),
                        (AdLoadListenerSet) component.loadListeners.get(),
                        (AppEventListenerSet) component.parentComponent.appEventListeners.get(),
                        (AdOverlayListenerSet) component.overlayListeners.get(),
                        (VideoEventListenerSet) component.videoListeners.get(),
                        (AdMetadataListenerSet) component.metadataListeners.get(),
                        (PaidEventListenerSet) component.paidEventListeners.get()));
                return component.adResult();
            }
            case 1: {
                // Same as the app-open path, except that no display module is built and the
                // component takes four arguments.
                AppOpenAdManager interstitialAdManager = new AppOpenAdManager(configuration, (RtbAdapterBinder) nativeAdRequestHolder.adapter, AdFormat.INTERSTITIAL);
                RtbRequestModule requestModule = new RtbRequestModule(requestContext, configuration, nativeAdRequestHolder.adapterName);
                FullScreenAdModule adModule = new FullScreenAdModule(interstitialAdManager, null, 15, false);
                InterstitialComponentProviderImpl provider = (InterstitialComponentProviderImpl) this.config;
                InterstitialAdComponent component = new InterstitialAdComponent(provider.rootComponent, provider.parentComponent, requestModule, adModule);
                interstitialAdManager.loadTask = component.loadTask();
                ((NativeAdListener) nativeAdRequestHolder.listener)
                        .setDelegate(new AdListenerBundle((AdClickListenerSet) component.clickListeners.get(),
                        (AdImpressionListenerSet) component.impressionListeners.get(),
                        (AdEventListenerSet) component.eventListeners.get(),
                        (AdFailureListenerSet) component.failureListeners.get(),
                        (AdLoadListenerSet) component.loadListeners.get(),
                        (AppEventListenerSet) component.parentComponent.appEventListeners.get(),
                        (AdOverlayListenerSet) component.overlayListeners.get(),
                        (VideoEventListenerSet) component.videoListeners.get(),
                        (AdMetadataListenerSet) component.metadataListeners.get(),
                        (PaidEventListenerSet) component.paidEventListeners.get()));
                return component.adResult();
            }
            // Covers every format other than 0 and 1, so an unexpected value builds a rewarded ad.
            default: {
                AppOpenAdManager rewardedAdManager = new AppOpenAdManager(configuration, (RtbAdapterBinder) nativeAdRequestHolder.adapter, AdFormat.REWARDED);
                RtbRequestModule requestModule = new RtbRequestModule(requestContext, configuration, nativeAdRequestHolder.adapterName);
                RewardedAdModule adModule = new RewardedAdModule(rewardedAdManager, null, 0);
                RewardedComponentProviderImpl provider = (RewardedComponentProviderImpl) this.config;
                RewardedComponentProviderImpl parent;
                // parent is captured inline because the rewarded bundle reads
                // sharedAppEventListeners from it. RewardedAdListenerBundle takes eleven sets,
                // including reward listeners, in a different order from AdListenerBundle.
                RewardedAdComponent component = new RewardedAdComponent(provider.rootComponent, parent = provider.parentComponent, requestModule, adModule);
                rewardedAdManager.loadTask = component.loadTask();
                ((NativeAdListener) nativeAdRequestHolder.listener)
                        .setDelegate(new RewardedAdListenerBundle((AdClickListenerSet) component.clickListeners.get(),
                        (AdImpressionListenerSet) component.impressionListeners.get(),
                        (AdEventListenerSet) component.eventListeners.get(),
                        (AdFailureListenerSet) component.failureListeners.get(),
                        (AdLoadListenerSet) component.loadListeners.get(),
                        (PaidEventListenerSet) component.paidEventListeners.get(),
                        (AppEventListenerSet) parent.sharedAppEventListeners.get(),
                        (VideoEventListenerSet) component.videoListeners.get(),
                        (AdOverlayListenerSet) component.overlayListeners.get(),
                        (RewardListenerSet) component.rewardListeners.get(),
                        (AdMetadataListenerSet) component.metadataListeners.get()));
                return component.adResult();
            }
        }
    }

    @Override
    public final void loadAd(RtbRequestContext requestContext, RtbAdConfiguration configuration, NativeAdRequestHolder nativeAdRequestHolder) throws RemoteApiException {
        // The loader's own context, not anything from the request, is wrapped in a new
        // ObjectWrapper for each adapter call.
        Context context = this.context;
        switch (this.format) {
            case 0:
                try {
                    RtbAdapterBinder adapter = (RtbAdapterBinder) nativeAdRequestHolder.adapter;
                    // The request id is set on the adapter before each load call, in every branch.
                    adapter.setRequestId(configuration.requestId);
                    // The request parcel comes from the request parameters, cast to
                    // AdRequestParameters, and the server parameters are sent as their toString
                    // form. The callback receives only the holder.
                    adapter.loadAppOpenAd(configuration.bidResponse, configuration.serverParameters.toString(), ((AdRequestParameters) requestContext.request.parameters).adRequestParcel, new ObjectWrapper(context), new AppOpenLoadCallback(nativeAdRequestHolder), (AdapterListener) nativeAdRequestHolder.listener);
                    return;
                } catch (RemoteException e) {
                    zze.zzb("Remote exception loading an app open RTB ad", e);
                    // The RemoteException is logged, then rethrown wrapped in RemoteApiException
                    // so the caller sees it through loadAd's declared exception.
                    throw new RemoteApiException(e);
                }
            case 1:
                try {
                    RtbAdapterBinder adapter = (RtbAdapterBinder) nativeAdRequestHolder.adapter;
                    adapter.setRequestId(configuration.requestId);
                    // Unlike the app-open callback, the interstitial callback also receives this
                    // loader.
                    adapter.loadInterstitialAd(configuration.bidResponse, configuration.serverParameters.toString(), ((AdRequestParameters) requestContext.request.parameters).adRequestParcel, new ObjectWrapper(context), new InterstitialLoadCallback(this, nativeAdRequestHolder), (AdapterListener) nativeAdRequestHolder.listener);
                    return;
                } catch (RemoteException e) {
                    zze.zzb("Remote exception loading a interstitial RTB ad", e);
                    throw new RemoteApiException(e);
                }
            default:
                try {
                    RtbAdapterBinder adapter = (RtbAdapterBinder) nativeAdRequestHolder.adapter;
                    adapter.setRequestId(configuration.requestId);
                    AdRequestParameters parameters = (AdRequestParameters) requestContext.request.parameters;
                    // Format type 3 selects loadRewardedInterstitialAd; any other value uses
                    // loadRewardedAd. Both get a RewardedLoadCallback.
                    int formatType = parameters.formatSettings.formatType;
                    if (formatType == 3) {
                        adapter.loadRewardedInterstitialAd(configuration.bidResponse, configuration.serverParameters.toString(), parameters.adRequestParcel, new ObjectWrapper(context), new RewardedLoadCallback(this, nativeAdRequestHolder), (AdapterListener) nativeAdRequestHolder.listener);
                    } else {
                        adapter.loadRewardedAd(configuration.bidResponse, configuration.serverParameters.toString(), parameters.adRequestParcel, new ObjectWrapper(context), new RewardedLoadCallback(this, nativeAdRequestHolder), (AdapterListener) nativeAdRequestHolder.listener);
                    }
                    return;
                } catch (RemoteException e) {
                    zze.zzb("Remote exception loading a rewarded RTB ad", e);
                    return;
                }
        }
    }
}
