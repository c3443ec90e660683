/*
 * Shows a native ad between two screens and then forwards the user to an intent supplied by the
 * caller. onCreate requests an ad, with this activity as the listener. Either callback starts the
 * same reveal sequence: onNativeLoad first adds the ad view to ad_container, while onNativeFail
 * adds nothing. The loading text moves down, then the ad container and continue button fade in.
 * Tapping continue starts the NEXT_INTENT extra for a result, and onActivityResult passes that
 * result back to this activity's caller and closes.
 */
package com.allero.privatebrowser.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.util.BasicAnimationListener;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import timber.log.Timber;

public class NativeAdInterstitialActivity extends BaseActivity implements MoPubNative.MoPubNativeNetworkListener, View.OnClickListener {

    private static final String TAG = NativeAdInterstitialActivity.class.getCanonicalName();
    /**
     * Extra key under which the caller stores the Intent to launch when continue is tapped;
     * onClick reads it back.
     */
    public static final String NEXT_INTENT = "next_intent";
    public static final int ANIMATION_DURATION_MILLIS = 2000;
    /**
     * Extra key for the request code used to start the next intent; getIntExtra falls back to 0
     * when it is absent.
     */
    public static final String NEXT_REQUEST_CODE = "next_request_code";
    /**
     * Registered with the native ad request in onCreate so a loaded ad can be drawn with the bound
     * layout.
     */
    private MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer;

    /**
     * Builds a one-second opacity ramp from transparent to opaque. Each call returns a new
     * instance, so the ad container and the continue button each get their own animation and
     * listener.
     */
    private Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0f, 1.0f);
        animation.setDuration(1000);
        return animation;
    }

    /**
     * The listener sets the button VISIBLE as the fade starts, so it appears at alpha 0 and
     * brightens instead of popping in fully opaque.
     */
    private void fadeInContinueButton() {

        final View continueButton = findViewById(R.id.continue_button);
        Animation animation = createFadeInAnimation();
        animation.setAnimationListener(new BasicAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                continueButton.setVisibility(View.VISIBLE);
            }
        });

        continueButton.startAnimation(animation);
    }

    /**
     * Runs the reveal in two chained stages: the loading text is translated over two seconds, and
     * only when that ends do the ad container and continue button fade in over one second each.
     */
    private void startAnimation() {

        // Only the Y end value differs from the start. The view moves from its own position to
        // 0.43 of the parent's height lower, for example 430 px in a 1000 px tall parent.
        Animation slideUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0.43f);
        slideUpAnimation.setDuration(ANIMATION_DURATION_MILLIS);

        final Animation adFadeInAnim = createFadeInAnimation();
        adFadeInAnim.setAnimationListener(new BasicAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The container becomes visible at the start of its fade, so it shows up with the
                // animation rather than before it.
                findViewById(R.id.ad_container).setVisibility(View.VISIBLE);
            }
        });

        slideUpAnimation.setAnimationListener(new BasicAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation without fillAfter leaves the view back at its start point
                // when it ends, so the text is hidden with GONE at this moment.
                findViewById(R.id.loading_text).setVisibility(View.GONE);
                findViewById(R.id.ad_container).startAnimation(adFadeInAnim);
                fadeInContinueButton();
            }
        });

        findViewById(R.id.loading_text).startAnimation(slideUpAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relays the next activity's result code and data unchanged to whoever started this
        // screen, then closes it; the request code is not checked.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent nextIntent = (Intent) getIntent().getExtras().get(NEXT_INTENT);
        int nextRequestCode = getIntent().getIntExtra(NEXT_REQUEST_CODE, 0);
        // The next intent is launched only if it resolves to an activity in this app's own
        // package; otherwise the tap does nothing and this screen stays open.
        if (!isOwnActivity(nextIntent)) {
            return;
        }
        // The URI permission grant flags are cleared so that the forwarded intent passes no read,
        // write, persistable or prefix URI grants to the activity it starts.
        nextIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Started for a result so that onActivityResult can pass the outcome back up.
        startActivityForResult(nextIntent, nextRequestCode);
    }

    /**
     * Resolves the intent through the package manager and compares the resolved component's
     * package with this app's package; an intent that resolves to nothing gives false.
     */
    private boolean isOwnActivity(Intent intent) {
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad_interstitial);

        // Clicks on continue go to this activity's onClick.
        findViewById(R.id.continue_button).setOnClickListener(this);

        final String adUnitId = getString(R.string.mopub_native_tn_interstitial_ad_unit);

        // This activity is passed as the network listener, so the request reports back through
        // onNativeLoad or onNativeFail.
        MoPubNative moPubNative = new MoPubNative(this, adUnitId, this);

        // Create a NativeAdViewBinder object with the layout ID of the ad's XML layout
        // and the ad view ID of each view element within the ad's XML layout.
        // This will be used for rendering the native ad.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout)
                .callToActionId(R.id.native_ad_call_to_action)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .build();

        moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // The renderer is registered before makeRequest so that a loaded ad can be rendered with
        // the ViewBinder layout.
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
        moPubNative.makeRequest();

    }


    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        Timber.e("onNativeFail: " + errorCode);
        // On failure the reveal still runs, showing an empty ad container together with the
        // continue button, so the user can always move on.
        startAnimation();
    }

    @Override
    public void onNativeLoad(NativeAd ad) {
        Timber.d("onNativeLoad: " + ad);

        // The ad inflates its own view, and that view is then attached to ad_container by hand on
        // the next lines.
        View adView = ad.createAdView(this, findViewById(R.id.ad_container));

        ViewGroup adContainer = findViewById(R.id.ad_container);
        adContainer.addView(adView);


        // renderAdView fills the bound views with the ad's content, and prepare is called on that
        // same view before the reveal animation starts.
        ad.renderAdView(adView);
        ad.prepare(adView);
        startAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
