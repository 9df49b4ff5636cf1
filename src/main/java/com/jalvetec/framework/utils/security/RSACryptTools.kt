/*
 * Performs RSA encryption with a Base64 X.509 public key and decryption with a Base64 PKCS#8
 * private key, both through one Cipher using PKCS1 padding. Each call rebuilds its key from the
 * Base64 text, re-inits the shared cipher, and passes text in and out as Base64.
 */
package com.jalvetec.framework.utils.security

import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

class RSACryptTools {

    private val mCipher: Cipher

    init {
        mCipher = Cipher.getInstance("RSA/None/PKCS1Padding")
    }

    fun encryptByPublicKey(str: String, publicKey: String): String {
        val byteKey = Base64.decode(publicKey.toByteArray(), Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(byteKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicK = keyFactory.generatePublic(keySpec)
        mCipher.init(Cipher.ENCRYPT_MODE, publicK)
        return Base64.encodeToString(mCipher.doFinal(str.toByteArray()), Base64.DEFAULT)
    }

    fun decryptByPrivateKey(str: String, privateKey: String): String {
        val keyByte = Base64.decode(privateKey.toByteArray(), Base64.DEFAULT)
        val priKey = getPrivateKey(keyByte)
        mCipher.init(Cipher.DECRYPT_MODE, priKey)
        // The input must be the Base64 of ciphertext made with the matching public key; if the
        // bytes or the padding do not match, doFinal throws.
        val bytes = mCipher.doFinal(Base64.decode(str, Base64.DEFAULT))
        return String(bytes)
    }

    /**
     * 根据私钥字节获取私钥
     */
    @Throws(Exception::class)
    private fun getPrivateKey(keyBytes: ByteArray): PrivateKey {
        val keySpec = PKCS8EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePrivate(keySpec)
    }
}
