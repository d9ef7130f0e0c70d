/*
 * Keeps a preference value encrypted with an AES/CBC key held in the Android keystore, and stores
 * the IV in the same group as a separate byte-array preference. encrypt looks up the key by
 * groupAlias, lets the cipher choose an IV and saves it through updateIV. value reads the
 * ciphertext and decrypts it with that saved IV. A key must exist before either works, so
 * generateKey comes first. Each encryption overwrites the stored IV.
 */
package com.pritelio.client.preferences.base

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pritelio.client.preferences.preferences.ByteArrayPreference
import com.pritelio.logger.Logger
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

open class CryptoPreference(
    context: Context,
    group: String,
    alias: String,
    algorithm: String = "AES",
    cipherTransformation: String = "$algorithm/CBC/PKCS7Padding",
    keyStoreProvider: String = "AndroidKeyStore"
) : AbstractCryptoPreference(
    context,
    group,
    alias,
    algorithm,
    cipherTransformation,
    keyStoreProvider
) {
    lateinit var keyGenerator: KeyGenerator

    private val initialVector: ByteArrayPreference by lazy {
        // Created on first use; 16 bytes matches the AES block size that CBC needs for its IV.
        ByteArrayPreference(context, group, "initVector-$groupAlias", ByteArray(16).withRandomBytes())
    }

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    override fun generateKey(keyName: String) = createKey(keyName)

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun createKey(keyName: String) {
        // Generate a key using the parameters below.
        keyGenerator = KeyGenerator.getInstance(algorithm, keyStoreProvider)
        // Lookups go by groupAlias, so the key is found only when keyName equals it.
        val keyGenParameterSpec = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .build()

        keyGenerator.init(keyGenParameterSpec)
        keyGenerator.generateKey()
    }

    // the stored iv (initialization vector) wrapped for the cipher
    val iv: IvParameterSpec
        get() {
            return with(initialVector.value()) {
                Logger.i("$groupAlias - getIv Length: ${this@with.size}")
                IvParameterSpec(this)
            }
        }

    override val keyResult: KeyResult
        get() =
            try {
                // Keystore entries need no password here; any failure is kept in error instead of
                // being thrown.
                KeyResult(key = keyStore.getKey(groupAlias, null))
            } catch (e: Exception) {
                Logger.w(e, "Could not get key")
                KeyResult(key = null, error = e)
            }

    override fun remove() {
        super.remove()
        // The IV entry is cleared together with the value entry.
        initialVector.remove()
    }

    override fun encrypt(value: ByteArray): ByteArray? {
        return keyResult.key?.let { aKey ->
            encrypter.init(Cipher.ENCRYPT_MODE, aKey)
            // The IV is saved after doFinal so it matches the ciphertext just produced.
            encrypter.doFinal(value).also { updateIV() }
        }
    }

    // returns the decrypted value, or null when there is no value or no key
    override fun value(): ByteArray? {
        val encryptedValue = encryptedValue()
        if (encryptedValue.isNullOrEmpty()) {
            Logger.w("$groupAlias - there is no value to return")
            return null
        }
        // apply logs the missing key and still yields null.
        val aKey = keyResult.key ?: return null.apply {
            Logger.e("$groupAlias - key does not exist")
        }

        decryptor.init(Cipher.DECRYPT_MODE, aKey, iv)
        // Padding or key errors from doFinal are not caught here.
        return decryptor.doFinal(encryptedValue)
    }

    override suspend fun valueSync(): ByteArray? = value()

    // store the encrypter's iv for the next decryption
    fun updateIV() {
        encrypter.iv?.let {
            val updatedIv = if (it.size > 16) {
                Logger.w("tried to store incorrect length iv:${it.size}")
                // Example: a 32-byte IV is cut to its first 16 bytes.
                it.copyOfRange(0, 16)
            } else it
            Logger.i("$groupAlias - updatedIv Length: ${updatedIv.size}")
            initialVector.set(updatedIv)
        }
    }
}
