/*
 * Relays ad events to two optional targets. Lifecycle, video, reward, click, app-event and general
 * error events go to the delegate, while load outcomes go to the callback. Each event method is
 * synchronized on the instance, checks its target for null and drops the event when no target is
 * installed, so events that arrive before setDelegate or setCallback are lost. onAdLoaded is the
 * one event sent to both targets, and onCustomEvent forwards nothing.
 */
package unnamed;

import com.google.android.gms.ads.internal.client.zze;
import com.google.android.gms.internal.ads.zzcct;

public final class NativeAdListener extends NativeAdListenerBase implements NativeAdListenerInterface {

    /**
     * Receives all events except load outcomes; setDelegate replaces it, and while it is null
     * those events are dropped.
     */
    public NativeAdDelegate delegate;

    /**
     * Receives load success and failure reports; setCallback replaces it.
     */
    public NativeAdCallback callback;

    /**
     * A general ad error goes to the delegate, unlike the onAdFailedToLoad variants, which go to
     * the callback.
     */
    @Override
    public final synchronized void onAdError(zze error)
    {
        if (this.delegate != null) {
            this.delegate.onAdError(error);
        }
    }


    @Override
    public final synchronized void onRewardData(zzcct rewardData)
    {
        if (this.delegate != null) {
            this.delegate.onRewardData(rewardData);
        }
    }


    @Override
    public final synchronized void onAppEvent(String name, String data)
    {
        if (this.delegate != null) {
            this.delegate.onAppEvent(name, data);
        }
    }


    /**
     * Ignored: neither the handler nor the name reaches either target.
     */
    @Override
    public final synchronized void onCustomEvent(AdEventHandler handler, String name) {}


    /**
     * RewardedCallbackStub calls this with code 0 and the message it read from the Binder
     * transaction.
     */
    @Override
    public final synchronized void onAdFailedToLoadWithMessage(int code, String message)
    {
        if (this.callback != null) {
            this.callback.onLoadFailedWithMessage(code, message);
        }
    }


    @Override
    public final synchronized void setCallback(NativeAdCallback nativeAdCallback)
    {
        this.callback = nativeAdCallback;
    }


    /**
     * Not an interface override, unlike setCallback; only a NativeAdDelegateProxy can be installed
     * this way.
     */
    public final synchronized void setDelegate(NativeAdDelegateProxy nativeAdDelegate)
    {
        this.delegate = nativeAdDelegate;
    }


    /**
     * Forwards only the numeric code, with no message or error object.
     */
    @Override
    public final synchronized void onAdFailedToLoadWithCode(int code)
    {
        if (this.callback != null) {
            this.callback.onLoadFailed(code);
        }
    }


    /**
     * RewardedCallbackStub routes Binder error transactions here.
     */
    @Override
    public final synchronized void onAdFailedToLoadWithError(zze error)
    {
        if (this.callback != null) {
            this.callback.onLoadFailedWithError(error);
        }
    }

    @Override
    public final synchronized void onRewarded(RewardItemInterface rewardItemInterface)
    {
        if (this.delegate != null) {
            this.delegate.onRewarded(rewardItemInterface);
        }
    }

    @Override
    public final synchronized void onAdClicked()
    {
        if (this.delegate != null) {
            this.delegate.onAdClicked();
        }
    }

    @Override
    public final synchronized void onAdClosed()
    {
        if (this.delegate != null) {
            this.delegate.onAdClosed();
        }
    }

    @Override
    public final synchronized void onAdLeftApplication()
    {
        if (this.delegate != null) {
            this.delegate.onAdLeftApplication();
        }
    }

    @Override
    public final synchronized void onAdOpened()
    {
        if (this.delegate != null) {
            this.delegate.onAdOpened();
        }
    }

    /**
     * Calls the delegate first and then the callback, both under one lock, so neither target can
     * be swapped between the two calls.
     */
    @Override
    public final synchronized void onAdLoaded()
    {
        if (this.delegate != null) {
            this.delegate.onAdLoaded();
        }
        if (this.callback != null) {
            this.callback.onLoaded();
        }
    }

    @Override
    public final synchronized void onAdImpression()
    {
        if (this.delegate != null) {
            this.delegate.onAdImpression();
        }
    }

    @Override
    public final synchronized void onVideoStart()
    {
        if (this.delegate != null) {
            this.delegate.onVideoStart();
        }
    }

    @Override
    public final synchronized void onVideoPlay()
    {
        if (this.delegate != null) {
            this.delegate.onVideoPlay();
        }
    }

    @Override
    public final synchronized void onVideoPause() {
        if (this.delegate != null) {
            this.delegate.onVideoPause();
        }
    }

    /**
     * Passes the state value through unchanged; how it is read is up to the delegate.
     */
    @Override
    public final synchronized void onAdStateChanged(int state)
    {
        if (this.delegate != null) {
            this.delegate.onAdStateChanged(state);
        }
    }

    @Override
    public final synchronized void onVideoEnd()
    {
        if (this.delegate != null) {
            this.delegate.onVideoEnd();
        }
    }

    @Override
    public final synchronized void onUnconfirmedClickCancelled()
    {
        if (this.delegate != null) {
            this.delegate.onUnconfirmedClickCancelled();
        }
    }

    @Override
    public final synchronized void onUnconfirmedClickReceived(String value)
    {
        if (this.delegate != null) {
            this.delegate.onUnconfirmedClickReceived(value);
        }
    }

    @Override
    public final synchronized void onAdMetadataChanged()
    {
        if (this.delegate != null) {
            this.delegate.onAdMetadataChanged();
        }
    }
}
