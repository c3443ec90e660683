package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's static native ad renderer: ads never fill, so it renders nothing.
 */
public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
