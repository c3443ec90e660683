package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the MoPub SDK's native ad: ads never fill, so none is ever made.
 */
public interface NativeAd {
    View createAdView(Context context, ViewGroup parent);

    void renderAdView(View view);

    void prepare(View view);
}
