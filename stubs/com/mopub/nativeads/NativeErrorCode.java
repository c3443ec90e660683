package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's native error codes: ads never fill.
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL
}
