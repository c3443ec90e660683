package com.allero.privatebrowser.web;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.allero.privatebrowser.domain.Tracker;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Controls injection of ads.
 */
public class AdInjector {

    /**
     * Result codes of shouldInterceptReason. Only INTERCEPT_RECOMMENDED leads to a redirect.
     */
    public static final int INTERCEPT_RECOMMENDED = 0;
    public static final int NEW_URL_NULL = 1;
    public static final int OLD_URL_NULL = 2;
    public static final int NEW_URL_NOT_IN_INTERCEPT_LIST = 3;

    public static final String PORNHUB_COM = "pornhub.com";

    /**
     * Must match the whole URL string: any URL containing the host text, followed later by the
     * video page path and a viewkey query.
     */
    static Pattern PORNHUB_VIDEO_PAGE_PATTERN = Pattern.compile(".*pornhub.com.*view_video.php\\?viewkey.*");
    private final AdBlocker adBlocker;
    private final Tracker tracker;
    private Context context;

    public AdInjector(Context context, AdBlocker adBlocker, Tracker tracker) {
        this.context = context.getApplicationContext();
        this.adBlocker = adBlocker;
        this.tracker = tracker;

        // Loads the ad-block list on the calling thread, so construction blocks until the asset is
        // read. A failure is only logged.
        try {
            adBlocker.initSync();
        } catch (IOException ex) {
            Timber.e(ex);
        }
    }

    private boolean isPornhubInterstitial(Uri url) {
        // An interstitial needs three things: the host ends with the constant domain, the path is
        // exactly "/interstitial", and the viewkey parameter is non-empty. A URL without a host,
        // such as about:blank, is none.
        return url.getHost() != null && url.getHost().endsWith(PORNHUB_COM)
                && url.getPath().equals("/interstitial")
                && !TextUtils.isEmpty(url.getQueryParameter("viewkey"));
    }

    /**
     * @return True if the url is an acceptable ending proxy site.
     */
    private boolean isWhiteListedExit(Uri url) {
        String urlString = url.toString();

        if (urlString != null
                && urlString.contains("awempire.com")
                && urlString.contains("browep")) {
            return true;
        }

        return false;
    }

    /**
     * @return True if the url is an acceptable proxy site.
     */
    private boolean isWhiteListedSource(Uri url) {
        String host = url.getHost();
        if (host != null
                && host.contains("google.com")) {
            return true;
        }

        return false;
    }

    private boolean urlMatchesInterceptList(Uri url) {
        return isPornhubInterstitial(url);
    }

    /**
     * @return String representing the javascript to be injected.
     */
    @Nullable
    public String getJs(String url) {
        Uri uri = Uri.parse(url);
        // Empty input gives null. Only URLs matching the video page pattern get a script.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Matcher m = PORNHUB_VIDEO_PAGE_PATTERN.matcher(uri.toString());
            if (m.matches()) {
                // The script is read from assets on every call. The "javascript:" prefix lets it
                // be passed straight to WebView.loadUrl. Read errors are logged and give null.
                return "javascript:" + IOUtils.toString(context.getAssets().open("ad_serving/ad_injector_pornhub_1.js"));
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }

        return null;

    }

    /**
     * Gets a string representing the override url.
     *
     * @return the override url for the given url
     */
    public String getOverrideUrl(WebView webView, String url) {
        // An interstitial URL is swapped for the local asset page, with the original URL carried
        // in the dest_url query parameter and encoded by the Uri builder. Any other URL is
        // returned unchanged.
        if (isPornhubInterstitial(Uri.parse(url))) {
            return Uri.parse("file:///android_asset/ad_serving/pornhub_interstitial.html").buildUpon().appendQueryParameter("dest_url", url).toString();
        }
        else {
            return url;
        }
    }

    /**
     * Decides whether an ad should be injected or not.
     *
     * @param uri The url that's about to be loaded.
     * @return False if no ad should be injected.
     */
    public boolean shouldInjectAd(Uri uri) {
        // This uses the same pattern as getJs, so true here means getJs yields a script unless
        // reading the asset fails.
        if (uri == null) {
            return false;
        }
        try {
            Matcher m = PORNHUB_VIDEO_PAGE_PATTERN.matcher(uri.toString());
            if (m.matches()) {
                return true;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }

        return false;
    }

    /**
     * Should we intercept this url and redirect to another?
     *
     * @return true iff the ad server should take over
     */
    public boolean shouldInterceptAndRedirect(WebView webView, String newUrl) {
        Uri newUri = Uri.parse(newUrl);
        // The old URL is whatever the WebView currently shows. The two tracker events are sent
        // only when an intercept is recommended.
        Uri oldUri = Uri.parse(webView.getUrl());
        final int redirect = shouldInterceptReason(oldUri, newUri);

        Timber.v("old: " + oldUri);
        Timber.v("new: " + newUri);
        Timber.v("redirect: " + redirect);

        if (redirect == INTERCEPT_RECOMMENDED) {
            tracker.trackEvent("web_browser", "url", newUrl, 1L);
            tracker.trackEvent("web_browser", "host", newUri.getHost(), 1L);
        }

        return redirect == INTERCEPT_RECOMMENDED;
    }

    /**
     * Check if a new url, given an old url should be intercepted.
     *
     * @return INTERCEPT_RECOMMENDED - url should be intercepted to load an ad.
     * @return OLD_URL_NULL - old url has no host
     * @return NEW_URL_NULL - new url has no host
     * @return NEW_URL_NOT_IN_INTERCEPT_LIST - new url didn't match any of the patterns in the intercept list
     */
    @AdInterceptRejectionReason
    int shouldInterceptReason(final Uri oldUri, final Uri newUri) {
        // The new host is checked first, so if both hosts are missing the result is NEW_URL_NULL.
        // The old URL only has to have a host; its value is not otherwise used.
        if (newUri.getHost() == null) {
            return NEW_URL_NULL;
        } else if (oldUri.getHost() == null) {
            return OLD_URL_NULL;
        } else {
            if (this.urlMatchesInterceptList(newUri)) {
                return INTERCEPT_RECOMMENDED;
            } else {
                return NEW_URL_NOT_IN_INTERCEPT_LIST;
            }
        }
    }

    /**
     * Source retention: this exists only for lint checks on the int codes.
     */
    @IntDef({INTERCEPT_RECOMMENDED, NEW_URL_NULL, OLD_URL_NULL, NEW_URL_NOT_IN_INTERCEPT_LIST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdInterceptRejectionReason {
    }


}
