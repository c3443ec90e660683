/*
 * Decides whether banner and interstitial ads appear, keeping all its counters and timestamps in
 * the default SharedPreferences of the context it was built with. The shouldShow methods only read
 * that state. The record methods write it: appLoaded, onloadInterstitialAdLoaded and the
 * willShow/willNotShow pairs. A willNotShow call advances a counter and a willShow call resets it
 * and stamps the time, so each gate depends on callers reporting every outcome. Banner display
 * goes through the static conditionalShowAdBanner, which reaches the shared instance through
 * Application.
 */
package com.allero.privatebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.Nullable;

import com.allero.privatebrowser.util.UiUtils;
import com.mopub.mobileads.FacebookBanner;
import com.mopub.mobileads.FacebookInterstitial;
import com.mopub.mobileads.GooglePlayServicesBanner;
import com.mopub.mobileads.GooglePlayServicesInterstitial;
import com.mopub.mobileads.MoPubView;

import org.joda.time.DateTimeUtils;
import org.joda.time.Days;

import timber.log.Timber;

public class AdManager {

    public static final String TAG = AdManager.class.getCanonicalName();
    public static final String APP_LOADED_COUNT = "app_loaded_count";
    public static final String APP_FIRST_LOAD_DATE = "app_first_load_date";

    /**
     * 300 * 1000 = 300,000 ms, the minimum gap used by both the thumbnail and the video-end
     * interstitial checks.
     */
    public static final long FIVE_MINUTES_IN_MILLIS = 300 * 1000;
    public static final String MEDIA_HAS_BEEN_ADDED = "media_has_been_added";
    public static final String INTERSTITIAL_AD_LAST_SHOWN = "interstitial_ad_last_shown";
    /**
     * Written only by willShowThumbnailInterstitial and read only by
     * shouldShowThumbnailInterstitial, which is why it can stay private.
     */
    private static final String LAST_TN_INTERSTITIAL_SHOWN_TIMESTAMP = "last_tn_interstitial_shown_timestamp";
    /**
     * Counts thumbnail interstitial requests since the last showing:
     * willNotShowThumbnailInterstitial adds one and willShowThumbnailInterstitial resets it to 0.
     */
    public static final String NUM_TN_INTERSTITIAL_REQUESTS = "num_tn_interstitial_requests";
    public static final String TAG_VIDEO_END = AdManager.class.getCanonicalName() + ":video-end";
    public static final String VIDEO_END_INTERSTITIAL_LAST_SHOWN = "video_end_interstitial_last_shown";
    /**
     * Counts video ends since the last video-end interstitial: willNotShowVideoEndInterstitial
     * adds one and willShowVideoEndInterstitial resets it to 0.
     */
    public static final String VIDEO_END_COUNT = "video_end_count";
    private Context context;

    /**
     * Each class here is named by a class literal and logged once by the constructor.
     */
    Class[] classesToLoad = new Class[] {
            FacebookBanner.class,
            FacebookInterstitial.class,
            GooglePlayServicesBanner.class,
            GooglePlayServicesInterstitial.class
    };

    public AdManager(Context context) {
        this.context = context;
        for (Class clazz : classesToLoad) {
            Timber.d("loaded: " + clazz);
        }
    }

    /**
     * Reads the count kept by appLoaded; an absent key counts as 0, so a fresh install is under
     * five.
     */
    private boolean appLoadedFewerThanFiveTimes(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt(APP_LOADED_COUNT, 0) < 5;
    }

    /**
     * A missing first-load date defaults to now, giving a difference of about 0, so the app counts
     * as newly installed; Application.onCreate stores the date on first start. Two days is
     * 172,800,000 ms.
     */
    private boolean appWasInstalledLessThanTwoDaysAgo(SharedPreferences sharedPreferences) {
        return (System.currentTimeMillis() - sharedPreferences.getLong(APP_FIRST_LOAD_DATE, System.currentTimeMillis())) < Days.TWO.toStandardDuration().getMillis();
    }

    /**
     * Returns true only after making the view's adview visible and starting a load. The decision
     * comes from the shared AdManager, and the view must contain an R.id.adview that is a
     * MoPubView, since it is cast and used without a null check.
     */
    public static boolean conditionalShowAdBanner(View view, Context context) {
        if (Application.getAdManager().shouldShowBannerAd(context)) {
            Timber.v("showing banner ad");
            MoPubView adViewImageGallery = view.findViewById(R.id.adview);
            adViewImageGallery.setVisibility(View.VISIBLE);
            adViewImageGallery.loadAd();
            return true;
        } else {
            Timber.v("not showing banner ad in: " + context);
            return false;
        }
    }

    private boolean noMediaHasBeenAdded(SharedPreferences sharedPreferences) {
        return !sharedPreferences.getBoolean(MEDIA_HAS_BEEN_ADDED, false);
    }

    /**
     * Yields the always_show_ads boolean resource as a Boolean; the interstitial checks return it
     * as their answer whenever it is non-null.
     */
    @Nullable
    private Boolean shouldShowAdOverride() {
        Boolean retVal;
        if (context.getResources().getBoolean(R.bool.always_show_ads)) {
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Read, add one, write back on APP_LOADED_COUNT; apply makes the new value visible in memory
     * at once and writes it to disk later.
     */
    public void appLoaded() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int loadedCount = sharedPreferences.getInt(APP_LOADED_COUNT, 0) + 1;
        sharedPreferences.edit().putInt(APP_LOADED_COUNT, loadedCount).apply();
    }

    /**
     * Accepts a null view or one without an adview; any exception from destroy, including a failed
     * cast, is logged and not rethrown.
     */
    public void destroyAdView(View view) {
        if (view != null) {
            if (view.findViewById(R.id.adview) != null) {
                try {
                    ((MoPubView) view.findViewById(R.id.adview)).destroy();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
    }

    public int getAppLoadedCount() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(APP_LOADED_COUNT, 0);
    }

    /**
     * Stamps the current time as the last interstitial showing, which shouldShowInterstitial then
     * uses to hold off for a day.
     */
    public void onloadInterstitialAdLoaded() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(INTERSTITIAL_AD_LAST_SHOWN, System.currentTimeMillis()).apply();
    }

    /**
     * The answer depends only on the always_show_ads boolean resource of the passed context, not
     * on any stored counter or date.
     */
    public boolean shouldShowBannerAd(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showAds;
        if (context.getResources().getBoolean(R.bool.always_show_ads)) {
            Timber.v("showing banner ads as boolean 'always_show_ads' is true");
            showAds = true;
        } else {
            Timber.v("not showing banner, user has upgraded to pro");
            showAds = false;
        }
        return showAds;
    }

    /**
     * Returns the override whenever it is non-null. Past it, the ad is held back while no media
     * has been added, within two days of first load, or within one day of the last showing; these
     * are tested in that order and the first match decides.
     */
    public boolean shouldShowInterstitial() {
        Boolean alwaysShowAds = shouldShowAdOverride();
        if (alwaysShowAds != null) return alwaysShowAds;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastShown = sharedPreferences.getLong(INTERSTITIAL_AD_LAST_SHOWN, 0);
        boolean showAd = true;
        if (noMediaHasBeenAdded(sharedPreferences)) {
            Timber.v("not showing interstitial, no media has been added");
            showAd = false;
        } else if (appWasInstalledLessThanTwoDaysAgo(sharedPreferences)) {
            Timber.v("not showing interstitial, less then 2 days from app install");
            showAd = false;
        } else if ((System.currentTimeMillis() - lastShown) <= Days.ONE.toStandardDuration().getMillis()) {
            Timber.v("not showing interstitial, last shown " + UiUtils.formatDisplayDate(lastShown));
            showAd = false;
        }
        return showAd;
    }

    /**
     * Adds a launch-count rule on top of shouldShowInterstitial: even when that allows an ad,
     * fewer than five recorded app loads turn it off. Example: a count of 4 returns false, while 5
     * leaves the answer unchanged.
     */
    public boolean shouldShowInterstitialOnLoad() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showAd = shouldShowInterstitial();

        if (showAd) {
            if (appLoadedFewerThanFiveTimes(sharedPreferences)) {
                Timber.v("not showing interstitial, app loaded count: " + sharedPreferences.getInt(APP_LOADED_COUNT, 0));
                showAd = false;
            }
        }

        if (showAd) {
            Timber.v("showing interstitial");
        }

        return showAd;
    }

    /**
     * After the override, needs at least six requests since the last showing and at least five
     * minutes since it. Example: count 6, last shown 240,000 ms ago is under 300,000, so false; at
     * 300,000 ms it shows. Time comes from Joda DateTimeUtils, which tests can fix to a chosen
     * instant.
     */
    public boolean shouldShowThumbnailInterstitial() {

        Boolean showAds = shouldShowAdOverride();
        if (showAds != null) return showAds;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int numInterstitialRequests = sharedPreferences.getInt(NUM_TN_INTERSTITIAL_REQUESTS, 0);
        long lastShown = sharedPreferences.getLong(LAST_TN_INTERSTITIAL_SHOWN_TIMESTAMP, 0);

        if (numInterstitialRequests < 6) {
            Timber.d("not showing tn interstitial, num requests = " + numInterstitialRequests);
            return false;
        }

        if ((DateTimeUtils.currentTimeMillis() - lastShown) < FIVE_MINUTES_IN_MILLIS) {
            Timber.d("not showing tn interstitial, last shown: " + (DateTimeUtils.currentTimeMillis() - lastShown) + "ms ago");
            return false;
        }

        return true;
    }

    /**
     * Checks the five-minute gap before the count and requires at least three video ends since the
     * last showing. With no stored timestamp the value is 0, so only the count matters: a count of
     * 2 returns false, a count of 3 returns true.
     */
    public boolean shouldShowVideoEndInterstitial() {

        Boolean showAds = shouldShowAdOverride();
        if (showAds != null) return showAds;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long sinceLastShown = DateTimeUtils.currentTimeMillis() - sharedPreferences.getLong(VIDEO_END_INTERSTITIAL_LAST_SHOWN, 0);
        int videoEndCount = sharedPreferences.getInt(VIDEO_END_COUNT, 0);

        if (sinceLastShown < FIVE_MINUTES_IN_MILLIS) {
            Timber.tag(TAG_VIDEO_END).v("not showing, last shown " + sinceLastShown + "ms ago");
            return false;
        }

        if (videoEndCount < 3) {
            Timber.tag(TAG_VIDEO_END).v("not showing, video end count " + videoEndCount);
            return false;
        }

        Timber.tag(TAG_VIDEO_END).v("showing");

        return true;
    }

    /**
     * Called when a thumbnail interstitial is skipped; the raised count is what
     * shouldShowThumbnailInterstitial compares against 6.
     */
    public void willNotShowThumbnailInterstitial() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int numInterstitialRequests = sharedPreferences.getInt(NUM_TN_INTERSTITIAL_REQUESTS, 0);
        sharedPreferences.edit().putInt(NUM_TN_INTERSTITIAL_REQUESTS, ++numInterstitialRequests).apply();
    }

    /**
     * Called when a video-end interstitial is skipped; the raised count is what
     * shouldShowVideoEndInterstitial compares against 3.
     */
    public void willNotShowVideoEndInterstitial() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int videoEndCount = sharedPreferences.getInt(VIDEO_END_COUNT, 0);
        sharedPreferences.edit().putInt(VIDEO_END_COUNT, ++videoEndCount).apply();
    }


    /**
     * Resets the count and stamps the time in one edit, so the next thumbnail interstitial needs
     * six new requests and a five-minute gap.
     */
    public void willShowThumbnailInterstitial() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putInt(NUM_TN_INTERSTITIAL_REQUESTS, 0)
                .putLong(LAST_TN_INTERSTITIAL_SHOWN_TIMESTAMP, DateTimeUtils.currentTimeMillis())
                .apply();
    }

    /**
     * Stamps the time and resets the count together, starting both the five-minute wait and the
     * three-video wait over.
     */
    public void willShowVideoEndInterstitial() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(VIDEO_END_INTERSTITIAL_LAST_SHOWN, DateTimeUtils.currentTimeMillis())
                .putInt(VIDEO_END_COUNT, 0)
                .apply();
    }
}
