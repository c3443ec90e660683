package com.allero.privatebrowser.web;

import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class PornhubPageParser implements VideoPagerParser {

    /**
     * Jsoup exceptions are caught and logged here. Parsing likely takes a while,
     * so don't call this on the ui thread.
     *
     * @param html The string representing an html document.
     * @return A download url or null, if no download url was found or a problem occurs.
     */
    public String getDownloadUrl(String html) {
        try {
            Document document = Jsoup.parse(html);

            // Takes the src of the first source element in the document. jsoup's attr gives ""
            // when src is absent, and a relative src is not resolved.
            Elements sources = document.select("source");
            if (!sources.isEmpty()) {
                return sources.first().attr("src");
            }

        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * @return True if we should intercept the url, otherwise false.
     */
    public boolean handleUrls(String url) {
        return !TextUtils.isEmpty(url) && url.contains("www.pornhub.com/view_video.php?viewkey=");
    }
}
