package com.flurry.android.ads;

/**
 * Stand-in for the Flurry ads SDK's error types: ads never fill.
 */
public enum FlurryAdErrorType {
    FETCH
}
