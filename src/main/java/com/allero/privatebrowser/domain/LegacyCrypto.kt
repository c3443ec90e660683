/*
 * Opens a decrypting stream over a file in the older encryption format, which may fail on crypto
 * setup, key access or I/O.
 */
package com.allero.privatebrowser.domain

import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import java.io.File
import java.io.IOException
import java.io.InputStream

interface LegacyCrypto {
    @Throws(CryptoInitializationException::class, KeyChainException::class, IOException::class)
    fun decryptedInputStream(file : File) : InputStream
}
