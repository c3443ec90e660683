/*
 * Declares PIN storage, PIN checking and whether PIN protection is on.
 */
package com.allero.privatebrowser.security

interface Security {
    fun currentPin(): String?
    fun enabled(): Boolean
    fun setPin(str: String)
    fun validatePin(pinStr: String): Boolean
}
