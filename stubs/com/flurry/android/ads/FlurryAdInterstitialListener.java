package com.flurry.android.ads;

/**
 * Stand-in for the Flurry ads SDK's interstitial listener: the callbacks AdHolderActivity implements.
 */
public interface FlurryAdInterstitialListener {
    void onFetched(FlurryAdInterstitial ad);

    void onRendered(FlurryAdInterstitial ad);

    void onDisplay(FlurryAdInterstitial ad);

    void onClose(FlurryAdInterstitial ad);

    void onAppExit(FlurryAdInterstitial ad);

    void onClicked(FlurryAdInterstitial ad);

    void onError(FlurryAdInterstitial ad, FlurryAdErrorType errorType, int errorCode);

    void onVideoCompleted(FlurryAdInterstitial ad);
}
