package com.allero.privatebrowser.web;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses HTML5 urls from a video page. May no longer be relevant.
 */
public class HTML5UrlPlayer implements VideoPagerParser {

    static Pattern PATTERN = Pattern.compile("html5player.setVideoUrlHigh\\('(.+?)'");

    /**
     * @return The url to download or null if one can't be found.
     */
    public String getDownloadUrl(String html) {
        Matcher m = PATTERN.matcher(html);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Handles video pages on xvideos.com and xnxx.com
     */
    public boolean handleUrls(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            // Host tests are substring matches. A URL with no host or path throws here, and that
            // counts as false.
            if (uri.getHost().contains("xvideos.com") && uri.getPath().startsWith("/video") && !uri.getPath().contains("preview")) {
                return true;
            } else if (uri.getHost().contains("xnxx.com") && uri.getPath().startsWith("/video-")) {
                return true;
            }
        } catch (Exception ex) {

        }

        return false;
    }
}
