package com.mopub.volley.toolbox;

import android.graphics.Bitmap;

import com.mopub.volley.RequestQueue;

/**
 * Stand-in for MoPub's Volley ImageLoader: the app makes one with its bitmap cache and never asks it
 * for an image.
 */
public class ImageLoader {
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    public ImageLoader(RequestQueue queue, ImageCache cache) {
    }
}
