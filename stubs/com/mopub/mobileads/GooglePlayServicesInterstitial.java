package com.mopub.mobileads;

/**
 * Stand-in for MoPub's GooglePlayServicesInterstitial mediation adapter: AdManager only names the class; ads never fill.
 */
public class GooglePlayServicesInterstitial {
}
