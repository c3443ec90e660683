/*
 * Runs after each page load. For a page that one of the parsers claims, it makes the page pass its
 * HTML back through showHTML. showHTML then asks the first matching parser, on a background task,
 * for a download URL and posts it to the handler given at load. Separately, it loads ad script for
 * pages AdInjector selects and records tracker events. The url and callbackHandler fields are
 * shared by onPageFinished, onPageStarted and that task.
 */
package com.allero.privatebrowser.web;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.allero.privatebrowser.domain.Tracker;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Inspects the html of a page that was loaded in a webview when
 * it finishes loading.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public class GetHtmlJavascriptClient implements JavascriptInterface {

    private final AdInjector adInjector;
    /**
     * Order matters: the first parser whose handleUrls accepts the URL is the one used.
     */
    List<VideoPagerParser> videoPagerParsers = new LinkedList<VideoPagerParser>();
    private Context ctx;
    private Tracker tracker;
    private Handler callbackHandler;
    private String url;

    public GetHtmlJavascriptClient(Context ctx, Tracker tracker, AdInjector adInjector) {
        this.ctx = ctx;
        this.tracker = tracker;
        this.adInjector = adInjector;

        videoPagerParsers.add(new HTML5UrlPlayer());
        videoPagerParsers.add(new PornhubPageParser());
    }

    /**
     * @param html The string representing an html document.
     * @return A download url or null, if no download url was found.
     */
    private String getDownloadUrl(String html) {
        for (VideoPagerParser vpp : videoPagerParsers) {
            // Reads the url field rather than a parameter, so the parser is chosen for whichever
            // page onPageFinished saw last.
            if (vpp.handleUrls(this.url)) {
                String downloadUrl = vpp.getDownloadUrl(html);
                Timber.v("found download url: " + downloadUrl);
                return downloadUrl;
            }
        }

        return null;
    }

    /**
     * @return True if we should handle the url otherwise false.
     */
    private boolean shouldInspectHtml(String url) {
        for (VideoPagerParser vpp : videoPagerParsers) {
            if (vpp.handleUrls(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Executes js to get a page's html. Calls show html if reason to do so.
     */
    public void onPageFinished(WebView view, String url, Handler callbackHandler) {
        this.url = url;
        this.callbackHandler = callbackHandler;

        // API 17 or newer: the page's html is passed back through the javascript interface
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (shouldInspectHtml(url)) {
                Timber.d("injecting javascript");
                // The script calls window.HtmlViewer.showHTML, so this object has to be added to
                // the WebView under the name HtmlViewer. The innerHTML of the html element is
                // wrapped in html tags again.
                view.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }

        if (url != null) {
            // Ad injection is independent of the parser check and applies to any non-null URL that
            // AdInjector accepts.
            if (adInjector.shouldInjectAd(Uri.parse(url))) {
                Timber.d("injecting: " + url);
                String js = adInjector.getJs(url);
                if (js != null) {
                    view.loadUrl(js);
                }

                // Tracking errors are logged and swallowed so they cannot break page handling.
                try {
                    tracker.trackEvent("ad_injector", "url", url, 1L);
                    tracker.trackEvent("ad_injector", "host", Uri.parse(url).getHost(), 1L);
                }
                catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
    }

    public void onPageStarted() {
        // Once both fields are cleared, HTML that still arrives from the previous page finds no
        // handler in showHTML and is dropped.
        url = null;
        callbackHandler = null;
    }

    @JavascriptInterface
    public void showHTML(final String html) {
        Timber.v("showHTML");

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callbackHandler != null) {
                        String downloadUrl = getDownloadUrl(html);

                        if (TextUtils.isEmpty(downloadUrl) == false) {
                            // download a url
                            if (callbackHandler != null) {
                                Message msg = Message.obtain();
                                // The receiver gets the URL as a String in obj, with what left at
                                // 0.
                                msg.obj = downloadUrl;
                                callbackHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }


            }
        });
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }
}
