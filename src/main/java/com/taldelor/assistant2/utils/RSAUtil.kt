/*
 * Makes RSA key pairs, and encrypts with a public key or decrypts with a private key given as
 * encoded bytes. Both directions go through doFinal, which feeds the data to one cipher in slices
 * of a size the caller picks, so the same loop serves both.
 */
package com.taldelor.assistant2.utils

import java.io.ByteArrayOutputStream
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA with PKCS#1 padding. Data longer than one block is handled block by block: each block of
 * plain text is at most the key size in bytes less 11, each block of cipher text is the key size.
 */
object RSAUtil {
    private const val ALGORITHM = "RSA"
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    private const val PUBLIC_KEY = "RSAPublicKey"
    private const val PRIVATE_KEY = "RSAPrivateKey"

    fun initKey(): Map<String, Any> {
        val generator = KeyPairGenerator.getInstance(ALGORITHM)
        // A 1024-bit modulus gives 128-byte blocks, so encryption takes at most 117 bytes of plain
        // text per block.
        generator.initialize(1024)
        val keyPair = generator.generateKeyPair()
        return mapOf(PUBLIC_KEY to keyPair.public, PRIVATE_KEY to keyPair.private)
    }

    /** X.509 encoded public key. */
    fun getPublicKey(keyMap: Map<String, Any>): ByteArray = (keyMap[PUBLIC_KEY] as RSAPublicKey).encoded

    /** PKCS#8 encoded private key. */
    fun getPrivateKey(keyMap: Map<String, Any>): ByteArray = (keyMap[PRIVATE_KEY] as RSAPrivateKey).encoded

    fun encryptByPublicKey(data: ByteArray, key: ByteArray): ByteArray {
        val publicKey = KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(key))
        // PKCS#1 padding uses 11 bytes of each block. With a 1024-bit key, 300 bytes go as 117,
        // 117 and 66, which gives 384 bytes of cipher text.
        return doFinal(Cipher.ENCRYPT_MODE, publicKey, data, blockSize(publicKey) - 11)
    }

    fun decryptByPrivateKey(data: ByteArray, key: ByteArray): ByteArray {
        val privateKey = KeyFactory.getInstance(ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(key))
        // Cipher text is read in whole blocks: with a 1024-bit key, 384 bytes split into three
        // 128-byte blocks.
        return doFinal(Cipher.DECRYPT_MODE, privateKey, data, blockSize(privateKey))
    }

    /**
     * Rounds the modulus bits up to whole bytes: 1024 bits give 128, and 1023 bits also give 128.
     */
    private fun blockSize(key: Key): Int = ((key as RSAKey).modulus.bitLength() + 7) / 8

    private fun doFinal(mode: Int, key: Key, data: ByteArray, block: Int): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, key)
        val out = ByteArrayOutputStream()
        var offset = 0
        // Empty data skips the loop and gives an empty array.
        while (offset < data.size) {
            val length = minOf(block, data.size - offset)
            // Each doFinal ends one RSA operation and resets the cipher to its initialised state,
            // so the same instance serves the next slice.
            out.write(cipher.doFinal(data, offset, length))
            offset += length
        }
        return out.toByteArray()
    }
}
