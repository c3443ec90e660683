/*
 * Runs a posted function elsewhere; the updater delivers observer callbacks through it.
 */
package com.allero.privatebrowser.domain

interface Runner {
    fun post(function: () -> Unit)
}
