/*
 * Swaps the WebView for a custom view that WebView supplies, such as a playing video, and back
 * again. onShowCustomView stores the view and its callback, hides the web view and shows the
 * container holding the view. onHideCustomView reverses those steps and informs the callback. A
 * non-null customView marks that a swap is active, and both methods check it.
 */
package com.allero.privatebrowser.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.allero.privatebrowser.R;

/**
 * An implementation of a web chrome client that allows for a custom view to be displayed
 * when playing videos or similar.
 */
public class CustomWebChromeClient extends WebChromeClient {
    public static final String TAG = CustomWebChromeClient.class.getCanonicalName();
    /**
     * Non-null exactly while a custom view is shown: it is set in onShowCustomView and cleared at
     * the end of onHideCustomView.
     */
    private View customView;
    private ViewGroup customViewContainer;
    private Context context;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private WebView webView;
    /**
     * Inflated on the first request and reused after that.
     */
    private View videoProgressView;

    public CustomWebChromeClient(ViewGroup customViewContainer, Context ctx, WebView view) {
        this.customViewContainer = customViewContainer;
        this.context = ctx;
        this.webView = view;
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (videoProgressView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null parent, the layout parameters of the XML root are not applied.
            videoProgressView = inflater.inflate(R.layout.video_progress, null);
        }
        return videoProgressView;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // A hide with no matching show does nothing beyond the base call.
        if (customView == null)
            return;

        this.webView.setVisibility(View.VISIBLE);
        this.customViewContainer.setVisibility(View.GONE);

        // Hide the custom view.
        this.customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        this.customViewContainer.removeView(customView);
        // Tells WebView the view is gone. customView is cleared after this so that a later show is
        // accepted.
        this.customViewCallback.onCustomViewHidden();

        this.customView = null;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is dropped, and both overloads share one path.
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // A second show while one is active is rejected by reporting it hidden at once, which
            // leaves the first view in place.
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        webView.setVisibility(View.GONE);
        customViewContainer.setVisibility(View.VISIBLE);
        customViewContainer.addView(view);
        customViewCallback = callback;
    }
}
