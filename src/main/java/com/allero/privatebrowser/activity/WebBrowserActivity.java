package com.allero.privatebrowser.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.adapter.AutoSuggestAdapter;
import com.allero.privatebrowser.domain.ExternalSites;
import com.allero.privatebrowser.domain.Tracker;
import com.allero.privatebrowser.fragment.DownloadStatusBannerFragment;
import com.allero.privatebrowser.fragment.MediaDownloadDialogFragment;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.Bookmark;
import com.allero.privatebrowser.net.client.HttpClient;
import com.allero.privatebrowser.toolbox.AppMetrics;
import com.allero.privatebrowser.toolbox.DownloadManager;
import com.allero.privatebrowser.util.Utils;
import com.allero.privatebrowser.web.AdBlocker;
import com.allero.privatebrowser.web.AdInjector;
import com.allero.privatebrowser.web.CustomWebChromeClient;
import com.allero.privatebrowser.web.GetHtmlJavascriptClient;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;
import com.github.browep.dsdi.DependencySupplier;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The browser: a WebView under an address bar that takes a URL or a search. It opens the
 * destination_url extra when given, else the home page. Pages with a known video offer its
 * download, ad hosts are blocked while the ad blocker is on, and external sites open in
 * another app.
 */
public class WebBrowserActivity extends BaseNoActionBarDrawerActivity implements MediaDownloadDialogFragment.CanDownload {

    public static final String DESTINATION_URL = "destination_url";
    public static final String DEFAULT_HOME_PAGE = "https://www.google.com/";
    public static final String SEARCH_URL = "https://www.google.com/search?q=";
    public static final String MEDIA_DOWNLOAD_DIALOG = "media_download_dialog";

    @Inject
    Dao dao;

    @Inject
    AdBlocker adBlocker;

    @Inject
    ExternalSites externalSites;

    @Inject
    Tracker tracker;

    @Inject
    DownloadManager downloadManager;

    protected WebView webView;
    protected AutoCompleteTextView addressBar;
    private ViewGroup customViewContainer;
    private CustomWebChromeClient webChromeClient;
    private AdInjector adInjector;
    private GetHtmlJavascriptClient getHtmlJavascriptClient;

    /**
     * Receives the media URL that GetHtmlJavascriptClient found in a page, and offers its download.
     */
    private final Handler mediaFoundHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MediaDownloadDialogFragment.newInstance((String) msg.obj).show(getSupportFragmentManager(), MEDIA_DOWNLOAD_DIALOG);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DependencySupplier.CanInject) getApplicationContext()).inject(this);

        getLayoutInflater().inflate(R.layout.partial_browser_toolbar, findViewById(R.id.toolbar_container));
        setSupportActionBar(findViewById(R.id.toolbar));
        getLayoutInflater().inflate(R.layout.activity_web_browser, findViewById(R.id.container));

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.download_banner_container, new DownloadStatusBannerFragment()).commit();
        }

        webView = findViewById(R.id.web_view);
        customViewContainer = findViewById(R.id.custom_view_container);
        adInjector = new AdInjector(this, adBlocker, tracker);
        getHtmlJavascriptClient = new GetHtmlJavascriptClient(this, tracker, adInjector);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(getHtmlJavascriptClient, "HtmlViewer");
        webChromeClient = new CustomWebChromeClient(customViewContainer, this, webView);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                addressBar.setText(url, false);
                getHtmlJavascriptClient.onPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                getHtmlJavascriptClient.onPageFinished(view, url, mediaFoundHandler);
                dao.thingHappened(Constants.AdBlockerUpsell.SITE_BROWSED);
                if (dao.getAppMetricState(AppMetrics.ProUpgradeUpsell) == AppMetrics.READY) {
                    dao.consumed(AppMetrics.ProUpgradeUpsell);
                    startActivityForResult(new Intent(WebBrowserActivity.this, ProUpgradePagerActivity.class), Constants.PRO_UPGRADE_PROMPT);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (externalSites.shouldHandleExternally(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // AdInjector compares with the URL the WebView shows, so the first load is left alone, and so
                // is a link on a page without a host: the ad page's Continue (a file page's host is "" on Android).
                if (view.getUrl() != null && !TextUtils.isEmpty(Uri.parse(view.getUrl()).getHost())
                        && adInjector.shouldInterceptAndRedirect(view, url)) {
                    view.loadUrl(adInjector.getOverrideUrl(view, url));
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (adBlocker.isEnabled() && adBlocker.shouldBlockResource(Uri.parse(url))) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
        });

        addressBar = findViewById(R.id.address_bar);
        addressBar.setAdapter(new AutoSuggestAdapter(this, new HttpClient(this), android.R.layout.simple_dropdown_item_1line));
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO || event != null) {
                    // A key calls this on its down and up: it goes once, on the down, and both are taken.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        go(v.getText().toString().trim());
                    }
                    return true;
                }
                return false;
            }
        });

        String destination = getIntent().getStringExtra(DESTINATION_URL);
        webView.loadUrl(destination != null ? destination
                : dao.getSharedPreferences().getString(Dao.Companion.getHOMEPAGE(), DEFAULT_HOME_PAGE));
    }

    /**
     * A URL loads as it is; other text is searched for.
     */
    protected void go(String input) {
        if (Utils.isLikelyAUrl(input)) {
            webView.loadUrl(input);
        } else {
            dao.thingHappened(Constants.AdBlockerUpsell.SEARCHED_FOR_SOMETHING);
            try {
                webView.loadUrl(SEARCH_URL + URLEncoder.encode(input, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Queues the media into the Downloads album of the current bucket, with the page's title and URL.
     */
    @Override
    public void download(final String url) {
        final String title = webView.getTitle();
        final String pageUrl = webView.getUrl();
        Application.getAlbumQueryBuilder().retrieve(new RetrievalCallback<Album>() {
            @Override
            public void retrievedResults(List<NoSQLEntity<Album>> albums) {
                for (NoSQLEntity<Album> album : albums) {
                    if (album.getData().isDownloads()) {
                        downloadManager.queueDownload(title, url, album.getId(), pageUrl);
                        return;
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_bookmark) {
            addBookmark(webView.getTitle(), webView.getUrl());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the page as the last bookmark.
     */
    private void addBookmark(final String title, final String url) {
        Application.getBookmarkQueryBuilder().retrieve(new RetrievalCallback<Bookmark>() {
            @Override
            public void retrievedResults(List<NoSQLEntity<Bookmark>> bookmarks) {
                Application.getBookmarkQueryBuilder().save(new NoSQLEntity<>(Application.BOOKMARK_BUCKET,
                        UUID.randomUUID().toString(), new Bookmark(title, url, bookmarks.size())));
                Toast.makeText(WebBrowserActivity.this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A fullscreen video is left first.
        if (customViewContainer.getVisibility() == View.VISIBLE) {
            webChromeClient.onHideCustomView();
        } else if (!isDrawerOpen() && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
