package com.allero.privatebrowser.data

import android.content.Intent

class UrlOpenerImpl : UrlOpener {
    companion object {
        const val SCHEME = "pbrowse"
        const val HOST = "home.com"
    }

    override fun shouldHandle(intent: Intent): Boolean =
        intent.data != null && intent.data?.scheme == SCHEME && intent.data?.host == HOST
}
