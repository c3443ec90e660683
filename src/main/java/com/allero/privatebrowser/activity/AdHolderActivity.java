/*
 * Shows one full-screen interstitial ad and then moves on. onCreate builds a MoPub interstitial
 * for the unit id in the AD_UNIT_ID extra and starts loading it; a loaded ad is shown only if it
 * reports ready. The ending callbacks all route to onAdDone: load failure, not ready, dismissal,
 * and the Flurry close and error callbacks. onAdDone starts the optional next_intent extra and
 * finishes this activity. The Flurry fetch callback displays its ad as soon as it arrives.
 */
package com.allero.privatebrowser.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allero.privatebrowser.R;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import timber.log.Timber;

public class AdHolderActivity extends Activity implements MoPubInterstitial.InterstitialAdListener, FlurryAdInterstitialListener {
    public static final String TAG = AdHolderActivity.class.getCanonicalName();

    /**
     * Intent extra key for the ad unit id, which the caller puts on the launching intent.
     */
    public static final String AD_UNIT_ID = "ad_unit_id";

    MoPubInterstitial mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_holder);

        // Create the interstitial.
        mInterstitial = new MoPubInterstitial(this, getIntent().getStringExtra(AD_UNIT_ID));

        // Set the listener to yourself.
        mInterstitial.setInterstitialAdListener(this);

        // The load outcome comes back through the listener set above, in onInterstitialLoaded or
        // onInterstitialFailed.
        mInterstitial.load();
    }

    @Override
    protected void onDestroy() {
        // mInterstitial stays null if onCreate stopped before creating it, hence the check;
        // destroy releases the ad before the activity goes away.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        super.onDestroy();
    }

    // InterstitialAdListener implementation

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Timber.e("onInterstitialFailed: " + errorCode);
        onAdDone();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        Timber.v("onInterstitialShown");
    }


    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Timber.v("onInterstitialClicked");
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Timber.d("interstitial loaded");
        // A loaded ad that is not ready is skipped, and the user continues at once instead of
        // waiting.
        if (interstitial.isReady()) {
            Timber.d("interstitial is ready, showing");
            mInterstitial.show();
        } else {
            Timber.d("ad not ready");
            onAdDone();
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Timber.v("onInterstitialDismissed");
        onAdDone();
    }


    // flurry callback


    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        Timber.d("onFetched");
        flurryAdInterstitial.displayAd();
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {
        Timber.d("onRendered");
    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
        Timber.d("onDisplay");
    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        Timber.d("onClose");
        onAdDone();
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {
        Timber.d("onAppExit");
    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
        Timber.d("onClicked");
    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode) {
        Timber.d("onError: " + flurryAdErrorType + " errorCode: " + errorCode);
        onAdDone();
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
        Timber.d("onVideoCompleted");
    }


    /**
     * Reads next_intent from the launching intent's extras. When there are no extras or no such
     * key, nothing is started and the activity simply closes. The cast throws if the extra holds
     * something other than an Intent.
     */
    private void onAdDone() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("next_intent") != null) {
                startActivity((Intent) extras.get("next_intent"));
            }
        }
        finish();
    }
}
