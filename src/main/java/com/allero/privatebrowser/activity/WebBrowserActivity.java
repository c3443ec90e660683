package com.allero.privatebrowser.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.util.Utils;
import com.github.browep.dsdi.DependencySupplier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.inject.Inject;

/**
 * The browser: a WebView under an address bar that takes a URL or a search. It opens the
 * destination_url extra when given, else the home page.
 */
public class WebBrowserActivity extends BaseNoActionBarDrawerActivity {

    public static final String DESTINATION_URL = "destination_url";
    public static final String DEFAULT_HOME_PAGE = "https://www.google.com/";
    public static final String SEARCH_URL = "https://www.google.com/search?q=";

    @Inject
    Dao dao;

    protected WebView webView;
    protected AutoCompleteTextView addressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DependencySupplier.CanInject) getApplicationContext()).inject(this);

        getLayoutInflater().inflate(R.layout.partial_browser_toolbar, (ViewGroup) findViewById(R.id.toolbar_container));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getLayoutInflater().inflate(R.layout.activity_web_browser, (ViewGroup) findViewById(R.id.container));

        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                addressBar.setText(url);
            }
        });

        addressBar = findViewById(R.id.address_bar);
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO || event != null) {
                    go(v.getText().toString().trim());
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
            try {
                webView.loadUrl(SEARCH_URL + URLEncoder.encode(input, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!isDrawerOpen() && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
