package com.allero.privatebrowser.legacy

import android.content.Context
import android.util.Base64
import com.allero.privatebrowser.domain.LegacyCrypto
import com.facebook.crypto.exception.KeyChainException
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads media that an older version encrypted in Conceal's format: a version byte, a cipher byte, a
 * 12 byte IV, then AES-GCM data ending in a 16 byte tag, authenticated with the two header bytes
 * and the entity name. The key is stored under ENC_KEYS_PREFIX + pin, encrypted with the pin. The
 * JDK does the AES-GCM, because Conceal's native library is not loaded here.
 */
class LegacyCryptoImpl(private val context: Context, private val pin: String?) : LegacyCrypto {

    override fun decryptedInputStream(file: File): InputStream {
        val encryptedKeys = LegacyCryptoUtils.getEncryptedKeysForPin(context, pin)
                ?: throw KeyChainException("no legacy key stored for the pin")
        val key = Base64.decode(LegacyCryptoUtils.decrypt(encryptedKeys, pin), Base64.DEFAULT)

        val input = DataInputStream(FileInputStream(file))
        val header = ByteArray(2)
        val iv = ByteArray(IV_LENGTH)
        input.readFully(header)
        input.readFully(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(header + ENTITY.toByteArray(Charsets.UTF_8))
        // The tag is checked at the end of the stream: a file that does not authenticate throws.
        return CipherInputStream(input, cipher)
    }

    companion object {
        val ENC_KEYS_PREFIX = "enc_keys_"
        const val ENTITY = "media"
        private const val IV_LENGTH = 12
        private const val TAG_BITS = 128
    }
}
