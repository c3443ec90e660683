/*
 * Robolectric tests of the browser activity, driven through its WebView client callbacks, its
 * address bar and its drawer. They cover URL and search loading, usage counters in the default
 * preferences, redirects and external links, ad blocking, suggestions, bookmarks, the upgrade
 * offer and fullscreen video. The WebView loads nothing here, so showPage replays the client's
 * page start and finish callbacks itself. For HTML it also calls the injected HtmlViewer interface
 * the way the page script would. The static helpers are reused by WebBrowserDownloadsTest.
 */
package com.allero.privatebrowser.activity;

import static com.allero.privatebrowser.TestSupport.await;
import static com.allero.privatebrowser.TestSupport.idle;
import static com.allero.privatebrowser.TestSupport.launch;
import static com.allero.privatebrowser.TestSupport.next;
import static com.allero.privatebrowser.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;
import com.allero.privatebrowser.net.client.HttpClient;
import com.allero.privatebrowser.web.GetHtmlJavascriptClient;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import suggest.SuggestServer;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {

    /** The browser as the app starts it: the launcher, once the PIN setup offer was answered. */
    static WebBrowserActivity openBrowser() {
        // With prompted_pin_setup true and no pin lock flag, the launcher goes straight to the
        // browser.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prompted_pin_setup", true).commit();
        return next(launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)));
    }

    static WebViewClient client(WebBrowserActivity browser) {
        // The client the activity installed on its WebView, as recorded by the shadow.
        return shadowOf(browser.webView).getWebViewClient();
    }

    /** A page loads as the WebView reports it; with html, the injected script hands the page to HtmlViewer. */
    static void showPage(WebBrowserActivity browser, String url, String html) {
        // loadUrl only records the URL. The callbacks below are what the activity reacts to.
        browser.webView.loadUrl(url);
        client(browser).onPageStarted(browser.webView, url, null);
        client(browser).onPageFinished(browser.webView, url);
        // Passing null html skips the script step.
        if (html != null) {
            ((GetHtmlJavascriptClient) shadowOf(browser.webView).getJavascriptInterface("HtmlViewer")).showHTML(html);
        }
        // Runs whatever the callbacks posted to the main looper.
        idle();
    }

    static void type(WebBrowserActivity browser, String text) {
        browser.addressBar.setText(text, false);
        // IME_ACTION_GO acts as the keyboard's go key on the typed text.
        browser.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** Taps a drawer entry. */
    static void drawer(Activity activity, String entry) {
        ((BaseNoActionBarDrawerActivity) activity).getDrawerLayout().openDrawer(GravityCompat.START, false);
        // Even without animation, the drawer's entries need a looper pass before they can be
        // tapped by text.
        idle();
        TestSupport.tap(activity.getWindow().getDecorView(), entry);
    }

    /** Runs the main looper a little while, so that pending frames lay out new rows. */
    static boolean frame() {
        // Returns true so that it can lead an await condition with &&, moving time forward on
        // every poll.
        TestSupport.idleFor(20);
        return true;
    }

    static int counter(String name) {
        // A counter that was never written reads 0.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(name, 0);
    }

    @Test
    public void typedUrlAndSearchLoadAndAreCounted() {
        WebBrowserActivity browser = openBrowser();
        // The first load is DEFAULT_HOME_PAGE.
        assertEquals(WebBrowserActivity.DEFAULT_HOME_PAGE, shadowOf(browser.webView).getLastLoadedUrl());

        type(browser, "https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(browser.webView).getLastLoadedUrl());
        type(browser, "private browsing");
        // Text that is not a URL becomes a search, with spaces encoded as plus signs: "private
        // browsing" gives q=private+browsing.
        assertEquals("https://www.google.com/search?q=private+browsing", shadowOf(browser.webView).getLastLoadedUrl());
        showPage(browser, "https://www.google.com/search?q=private+browsing", null);

        // After the page loads, the address bar shows its URL.
        assertEquals("https://www.google.com/search?q=private+browsing", browser.addressBar.getText().toString());
        assertEquals(1, counter("searched_for_something"));
        assertEquals(1, counter("site_browsed"));
    }

    @Test
    public void enterOnAKeyboardLoadsAUrlAndASearchOnce() {
        WebBrowserActivity browser = openBrowser();
        // The home page load is completed first. Each Enter press, down and then up, must then
        // raise site_browsed by exactly one: 1, then 2.
        shadowOf(browser.webView).performSuccessfulPageLoadClientCallbacks();
        String[] inputs = {"https://example.com/a", "private browsing"};
        for (int i = 0; i < inputs.length; i++) {
            browser.addressBar.setText(inputs[i], false);
            browser.addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            browser.addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            idle();
            assertEquals(i + 1, counter("site_browsed"));
        }
        assertEquals("https://www.google.com/search?q=private+browsing", shadowOf(browser.webView).getLastLoadedUrl());
        // Only the second input was a search.
        assertEquals(1, counter("searched_for_something"));
    }

    @Test
    public void theAdPagesContinueReachesTheSiteOnce() {
        WebBrowserActivity browser = openBrowser();
        type(browser, "https://www.pornhub.com/view_video.php?viewkey=1");
        String interstitial = "https://www.pornhub.com/interstitial?viewkey=1";
        // Overriding the interstitial loads a bundled ad page that carries the interstitial URL in
        // dest_url.
        assertTrue(client(browser).shouldOverrideUrlLoading(browser.webView, interstitial));
        String ad = shadowOf(browser.webView).getLastLoadedUrl();
        showPage(browser, ad, null);

        String next = Uri.parse(ad).getQueryParameter("dest_url");
        assertEquals(interstitial, next);
        // Following dest_url from the ad page is not overridden again, so the WebView goes on to
        // the site instead of back to the ad.
        assertFalse(client(browser).shouldOverrideUrlLoading(browser.webView, next));
        assertEquals(ad, shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void adHostsAreBlockedOnlyWhileTheBlockerIsOn() throws Exception {
        WebBrowserActivity browser = openBrowser();
        // With the blocker off, the request passes, because null lets the WebView fetch it.
        assertNull(client(browser).shouldInterceptRequest(browser.webView, "https://doubleclick.net/ad.js"));

        browser.adBlocker.setEnabled(true);
        // With it on, a subdomain of the ad host gets an empty response, so the first read returns
        // -1 for end of stream.
        WebResourceResponse blocked = client(browser).shouldInterceptRequest(browser.webView, "https://stats.doubleclick.net/ad.js");
        assertEquals(-1, blocked.getData().read());
        // Other hosts still pass.
        assertNull(client(browser).shouldInterceptRequest(browser.webView, "https://example.com/ad.js"));
    }

    @Test
    public void externalSitesLeaveTheBrowserAndInterstitialsAreRedirected() {
        WebBrowserActivity browser = openBrowser();
        // This video link returns true and is handed to another app through ACTION_VIEW with the
        // same URL.
        assertTrue(client(browser).shouldOverrideUrlLoading(browser.webView, "https://m.youtube.com/watch?v=1"));
        Intent external = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://m.youtube.com/watch?v=1", external.getDataString());

        assertTrue(client(browser).shouldOverrideUrlLoading(browser.webView, "https://www.pornhub.com/interstitial?viewkey=1"));
        // The interstitial is replaced by the bundled asset page, with the target in dest_url.
        assertTrue(shadowOf(browser.webView).getLastLoadedUrl().startsWith("file:///android_asset/ad_serving/pornhub_interstitial.html?dest_url="));
        // Ordinary pages stay in the WebView and start no activity.
        assertFalse(client(browser).shouldOverrideUrlLoading(browser.webView, "https://example.com/"));
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void suggestionsComeFromTheSuggestService() throws Exception {
        // Port 0 lets the suggest server pick a free port. Of the three words, only the two
        // starting with "priv" should be offered.
        SuggestServer server = new SuggestServer(0, Arrays.asList("private", "privacy", "public"));
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(HttpClient.SUGGEST_URL, server.getUrl()).commit();
            WebBrowserActivity browser = openBrowser();
            browser.addressBar.setText("priv");
            // Suggestions arrive asynchronously, so the adapter is polled.
            await(() -> browser.addressBar.getAdapter().getCount() == 2);
            assertEquals("private", browser.addressBar.getAdapter().getItem(0));
            assertEquals("privacy", browser.addressBar.getAdapter().getItem(1));
        } finally {
            // Stopped in finally so that a failing assertion doesn't leave the server running.
            server.stop();
        }
    }

    @Test
    public void aSavedBookmarkShowsInBookmarksAndOpensInTheBrowser() {
        WebBrowserActivity browser = openBrowser();
        type(browser, "https://example.com/saved");
        showPage(browser, "https://example.com/saved", null);
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.add_bookmark));
        // the bookmark is saved once the stored ones are counted, off the main thread
        await(() -> browser.getString(R.string.bookmark_added).equals(ShadowToast.getTextOfLatestToast()));

        drawer(browser, "Bookmarks");
        Activity bookmarks = next(browser);
        // frame() gives the list time to lay out its rows while the condition is polled.
        await(() -> frame() && withText(bookmarks.getWindow().getDecorView(), "https://example.com/saved") != null);
        View row = withText(bookmarks.getWindow().getDecorView(), "https://example.com/saved");
        // Climbs from the text view to the row that is a direct child of the RecyclerView, whose
        // bounds the touch uses.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        // A down and up pair 5 px inside the row acts as a tap on that item.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                    row.getLeft() + 5, row.getTop() + 5, 0));
        }
        idle();

        WebBrowserActivity opened = next(bookmarks);
        // The bookmark opens a new browser on the saved URL.
        assertEquals("https://example.com/saved", shadowOf(opened.webView).getLastLoadedUrl());
    }

    @Test
    public void theUpsellOpensOnceAfterASearchAndTenPages() {
        WebBrowserActivity browser = openBrowser();
        type(browser, "cats");
        // After one search, pages 0 to 11 are shown. The upgrade pager starts exactly once, at the
        // tenth page (i == 9), and not again on the eleventh or twelfth.
        for (int i = 0; i < 12; i++) {
            showPage(browser, "https://example.com/" + i, null);
            Intent started = shadowOf(browser).getNextStartedActivity();
            assertEquals(i == 9, started != null);
            if (started != null) {
                assertEquals(ProUpgradePagerActivity.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void backLeavesAFullscreenVideoFirst() {
        WebBrowserActivity browser = openBrowser();
        AtomicBoolean hidden = new AtomicBoolean();
        // Entering fullscreen hides the WebView, and the callback records when the browser ends
        // the custom view.
        shadowOf(browser.webView).getWebChromeClient().onShowCustomView(new View(browser), new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden.set(true);
            }
        });
        assertEquals(View.GONE, browser.webView.getVisibility());

        // Back first ends the fullscreen view: the callback fires, the WebView is visible again
        // and the activity keeps running.
        browser.onBackPressed();
        assertTrue(hidden.get());
        assertEquals(View.VISIBLE, browser.webView.getVisibility());
        assertFalse(browser.isFinishing());
    }
}
