package com.mopub.volley.toolbox;

import android.content.Context;

import com.mopub.volley.RequestQueue;

/**
 * Stand-in for MoPub's Volley entry point: the app only makes a queue for an ImageLoader it never
 * asks for an image.
 */
public class Volley {
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
