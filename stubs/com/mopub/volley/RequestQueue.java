package com.mopub.volley;

/**
 * Stand-in for MoPub's Volley request queue: the app only makes one for an ImageLoader it never asks
 * for an image.
 */
public class RequestQueue {
}
