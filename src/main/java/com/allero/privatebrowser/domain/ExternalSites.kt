/*
 * Decides whether a URL should leave the browser; accepts a null URL.
 */
package com.allero.privatebrowser.domain

interface ExternalSites {
    fun shouldHandleExternally(urlStr: String?):Boolean
}
