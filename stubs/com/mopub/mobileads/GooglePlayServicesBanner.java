package com.mopub.mobileads;

/**
 * Stand-in for MoPub's GooglePlayServicesBanner mediation adapter: AdManager only names the class; ads never fill.
 */
public class GooglePlayServicesBanner {
}
