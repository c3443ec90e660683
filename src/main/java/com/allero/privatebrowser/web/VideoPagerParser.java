package com.allero.privatebrowser.web;

/**
 * Knows the video pages of a site and finds the media URL in their HTML.
 */
public interface VideoPagerParser {

    /**
     * @return true if the url is a video page this parser reads.
     */
    boolean handleUrls(String url);

    /**
     * @return The url to download or null if one can't be found.
     */
    String getDownloadUrl(String html);
}
