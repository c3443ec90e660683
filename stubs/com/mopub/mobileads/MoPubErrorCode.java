package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's error codes: ads never fill.
 */
public enum MoPubErrorCode {
    NO_FILL
}
