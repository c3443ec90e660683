/*
 * Sends YouTube links outside the browser by parsing the URL, taking its host and checking it
 * against two YouTube host strings.
 */
package com.allero.privatebrowser.domain

import java.net.URI

class TOSExternalSites : ExternalSites {

    private fun toUri(urlStr: String): URI? {
        return try {
            URI(urlStr)
        } catch (e: Exception) {
            null
        }
    }

    override fun shouldHandleExternally(urlStr: String?): Boolean {
        if(urlStr == null) {
            return false
        }
        val host = toUri(urlStr)?.host
        // Substring match, so "m.youtube.com" counts; unparseable or hostless URLs return false.
        return host != null && (host.contains(YOUTUBE_HOST_1) || host.contains(YOUTUBE_HOST_2))
    }

    companion object {
        const val YOUTUBE_HOST_1 = "youtube.com"
        const val YOUTUBE_HOST_2 = "youtu.be"
    }
}
