package com.mopub.mobileads;

/**
 * Stand-in for MoPub's FacebookInterstitial mediation adapter: AdManager only names the class; ads never fill.
 */
public class FacebookInterstitial {
}
