/*
 * Encrypts and decrypts text with one javax.crypto Cipher, built once from ALGORITHM, mode and
 * padding joined by slashes and keyed with the secret's UTF-8 bytes; each call re-inits that
 * cipher before use.
 */
package com.jalvetec.framework.utils.security

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AESCryptTools(mSecret: String, mode: MODE, padding: PADDING) {

    enum class MODE(val value: String) {
        // CBC mode
        CBC("CBC"),
        // ECB mode
        ECB("ECB")
    }

    enum class PADDING(val value: String) {
        NO_PADDING("NoPadding"),
        PKCS5("PKCS5Padding"),
        PKCS7("PKCS7Padding")
    }

    val ALGORITHM = "AES_256"
    private val mKey: SecretKeySpec
    private val mCipher: Cipher

    init {
        mKey = SecretKeySpec(mSecret.toByteArray(), ALGORITHM)
        mCipher = Cipher.getInstance(ALGORITHM + "/" + mode.value + "/" + padding.value)
    }

    fun encrypt(str: String): String {
        mCipher.init(Cipher.ENCRYPT_MODE, mKey)
        // UTF-8 bytes are encrypted and then Base64 DEFAULT encoded, which adds line breaks;
        // decrypt reverses the same steps.
        return Base64.encodeToString(mCipher.doFinal(str.toByteArray()), Base64.DEFAULT)
    }

    fun decrypt(str: String): String {
        mCipher.init(Cipher.DECRYPT_MODE, mKey)
        val bytes = mCipher.doFinal(Base64.decode(str, Base64.DEFAULT))
        return String(bytes)
    }
}
