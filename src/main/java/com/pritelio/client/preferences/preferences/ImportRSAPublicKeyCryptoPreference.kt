/*
 * Encrypts values with an RSA public key that is imported, never generated. Certificates are saved
 * as trusted certificate entries in the keystore under groupAlias, and keyResult hands their
 * public key to the cipher in encrypt. Bytes that the converter cannot read as a certificate go to
 * toPublicKey instead, and that key is held in memory and takes precedence over the keystore
 * entry. Unless a key from toPublicKey is held, a certificate must be imported before value,
 * encrypt or certificate is used, or checkCertificate throws.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import com.pritelio.client.preferences.base.AbstractCryptoPreference
import com.pritelio.client.preferences.base.Importable
import com.pritelio.client.preferences.base.KeyResult
import com.pritelio.logger.Logger
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher

open class ImportRSAPublicKeyCryptoPreference(
    context: Context, group: String, alias: String, algorithm: String = KeyProperties.KEY_ALGORITHM_RSA,
    cipherTransformation: String = KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/" +
            KeyProperties.ENCRYPTION_PADDING_RSA_OAEP, private val encryptionPadding: String = KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
    private val signaturePadding: String = KeyProperties.SIGNATURE_PADDING_RSA_PSS,
    val algorithmParameterSpec: AlgorithmParameterSpec? = null,
    val keyDataConverter: KeyDataConverter,
    keyStoreProvider: String = "AndroidKeyStore",
) : AbstractCryptoPreference(context, group, alias, algorithm, cipherTransformation, keyStoreProvider),
    Importable {
    /**
     * Set only when imported bytes are not a certificate. It takes precedence over the keystore
     * certificate in keyResult.
     */
    private var publicKey: PublicKey? = null

    /**
     * Lets keyResult and certificate fail with a RuntimeException when no certificate has been
     * imported under groupAlias.
     */
    private fun checkCertificate() {
        if(keyStore.getCertificate(groupAlias) == null) {
            throw RuntimeException("missing encryption key")
        }
    }

    override fun importKey(key: ByteArray) {
        // Bytes that parse as a certificate go into the keystore. Otherwise the converter's public
        // key, which may be null, replaces the in-memory key.
        keyDataConverter.toCertificate(key)?.let {
            importKey(it)
        } ?: keyDataConverter.toPublicKey(key).let {
            publicKey = it
        }
    }

    override suspend fun valueSync(): ByteArray? {
        return value()
    }

    override fun value(): ByteArray? {
        return encryptedValue()
    }

    override fun importKey(certificate: Certificate) {
        // The entry may only encrypt and verify, using SHA-1 or SHA-256 digests and the paddings
        // given to the constructor. KeyStore.setEntry overwrites anything already stored under
        // groupAlias.
        val builder = KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(encryptionPadding)
            .setSignaturePaddings(signaturePadding)

        keyStore.setEntry(groupAlias, KeyStore.TrustedCertificateEntry(certificate), builder.build())
    }

    override fun encrypt(value: ByteArray): ByteArray {
        // The cipher is initialised again on every call, with algorithmParameterSpec when one was
        // supplied.
        algorithmParameterSpec?.let {
            encrypter.init(Cipher.ENCRYPT_MODE, keyResult.key, it)
        } ?: encrypter.init(Cipher.ENCRYPT_MODE, keyResult.key)
        return encrypter.doFinal(value)
    }

    /**
     * Intentionally empty, because a key reaches this class only through importKey.
     */
    override fun generateKey(keyName: String) {

    }

    override val keyResult: KeyResult
        get() {
            publicKey?.let {
                return KeyResult(it)
            }

            checkCertificate()
            return KeyResult(keyStore.getCertificate(groupAlias).publicKey)
        }

    /**
     * Copies another preference's keystore certificate into this alias. If other is null or has no
     * certificate, the failure is logged as a warning instead of being thrown.
     */
    fun <T : ImportRSAPublicKeyCryptoPreference> importFrom(other: T?) {
        runCatching {
            importKey(requireNotNull(other).certificate)
        }.onFailure {
            Logger.w("failed to import certificate from other:" + groupAlias)
        }
    }

    val certificate: Certificate
        get() {
            checkCertificate()
            return keyStore.getCertificate(groupAlias)
        }
}
