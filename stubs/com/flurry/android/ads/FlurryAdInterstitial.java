package com.flurry.android.ads;

/**
 * Stand-in for the Flurry ads SDK's interstitial: ads never fill, so there is nothing to display.
 */
public class FlurryAdInterstitial {
    public void displayAd() {
    }
}
