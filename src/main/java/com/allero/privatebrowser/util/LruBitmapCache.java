/*
 * Adapts Android's LruCache to the ImageLoader's cache, keyed by URL; with sizeOf left as is,
 * maxSize counts bitmaps, not bytes.
 */
package com.allero.privatebrowser.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.mopub.volley.toolbox.ImageLoader;

/**
 * Keeps the last maxSize bitmaps for an ImageLoader.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
