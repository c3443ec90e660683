package com.mopub.mobileads;

/**
 * Stand-in for MoPub's FacebookBanner mediation adapter: AdManager only names the class; ads never fill.
 */
public class FacebookBanner {
}
