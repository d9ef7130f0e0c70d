/*
 * Keeps a byte value encrypted under an RSA key pair that has to be imported into the key store
 * rather than generated, and signs and verifies with that same entry. importKeyPair stores the
 * private key and its certificate under groupAlias. keyResult then reads the public key back from
 * that certificate for encrypt, and value() decrypts with the private key under the same alias.
 * Signing and verification go through a Signer addressed by groupAlias. importKeyPair must
 * therefore run before encrypt, value, sign, verify or publicKey can succeed.
 */
package com.pritelio.sdk.bl.core.storage.preferences

import android.content.Context
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.mpcwrapper.KeyPairImporter
import com.pritelio.client.mpcwrapper.toPem
import com.pritelio.client.preferences.base.AbstractCryptoPreference
import com.pritelio.client.preferences.base.KeyResult
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.core.storage.signature.SignatureResult
import com.pritelio.sdk.bl.core.storage.signature.SignedResult
import com.pritelio.sdk.bl.core.storage.signature.Signer
import com.pritelio.sdk.bl.logger.Logger
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SignatureException
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * a crypto preference that can import a key pair (generally known to be RSA)
 */
@Keep
class ImportAsymmetricKeyCryptoPreference
internal constructor(
    context: Context,
    group: String,
    alias: String,
    defaultValue: ByteArray = ByteArray(16),
    algorithm: String = KeyProperties.KEY_ALGORITHM_RSA,
    cipherTransformation: String = "RSA/ECB/PKCS1Padding", keyStoreProvider: String = "AndroidKeyStore"
) : AbstractCryptoPreference(context, group, alias,
        algorithm, cipherTransformation, keyStoreProvider
), KeyPairImporter, KeyedSignatureProvider {

    // Built with the same keyStoreProvider as this preference, so the groupAlias handed to it
    // refers to the store this class imports into.
    @VisibleForTesting
    val signer =
        Signer(
            SignatureAlgorithm.RSA_SHA_256
            , keyStoreProvider = keyStoreProvider)

    // Callback form of signing; the suspend overload below returns the SignedResult directly, or
    // null.
    override fun sign(toBeSigned: ByteArray, resultListener: SignatureResult) {
        signer.sign(groupAlias, toBeSigned, resultListener)
    }

    override suspend fun sign(toBeSigned: ByteArray): SignedResult?
        = signer.sign(groupAlias, toBeSigned)


    override val defaultValue: ByteArray = defaultValue

    override fun value(): ByteArray? {
        // A missing stored value is not an error: it logs and returns null.
        val encryptedValue = encryptedValue()?: run {
            Logger.w("$groupAlias - there is no encrypted value")
            return null
        }
        // The key store entry has no password, hence null. If nothing was imported under
        // groupAlias, the cast fails on null and throws instead of returning null.
        val privateKey = keyStore.getKey(groupAlias, null) as PrivateKey
        decryptor.init(Cipher.DECRYPT_MODE, privateKey)
        return decryptor.doFinal(encryptedValue)
    }

    // Encrypts with the certificate's public key, so it throws "missing encryption key" until
    // importKeyPair has run.
    override fun encrypt(value: ByteArray): ByteArray {
        encrypter.init(Cipher.ENCRYPT_MODE, keyResult.key)
        return encrypter.doFinal(value)
    }

    // Signing and verifying both depend only on whether an entry exists under the alias.
    override fun canSign(): Boolean = containsKey()

    override fun canVerify(): Boolean = containsKey()

    // Keys only arrive through importKeyPair, so this call leaves the key store unchanged.
    override fun generateKey(keyName: String) {
        //no-op, must import
    }

    // The result wraps the public key taken from the stored certificate, not the private key.
    override val keyResult: KeyResult get() {
        if (keyStore.getCertificate(groupAlias) == null) throw RuntimeException("missing encryption key")

        return KeyResult(keyStore.getCertificate(groupAlias).publicKey)

    }

    // PEM text of the encoded public key; it throws through keyResult, rather than returning null,
    // when no certificate is stored.
    override val publicKey: String?
        get() = keyResult.key?.encoded?.toPem()

    // Grants encrypt, decrypt, sign and verify, with SHA-256 and PKCS1 padding for both ciphers
    // and signatures. This matches the default "RSA/ECB/PKCS1Padding" transformation and the
    // RSA_SHA_256 signer. KeyStore.setEntry replaces any existing entry under groupAlias.
    override fun importKeyPair(keyPair: KeyPair, certificate: X509Certificate) {
        val keyProtection =
            KeyProtection.Builder(
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build()

        val keyEntry =  KeyStore.PrivateKeyEntry(keyPair.private, arrayOf(certificate))

        keyStore.setEntry(groupAlias, keyEntry, keyProtection)

        Logger.i("$groupAlias - imported key pair")
    }

    // Runs value() synchronously and resumes at once on the caller's thread; exceptions from
    // value() reach the caller.
    override suspend fun valueSync(): ByteArray? = suspendCoroutine { continuation ->
        continuation.resume(value())
    }

    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        SignatureException::class)
    override fun verify(data: ByteArray, signatureData: ByteArray): Boolean =
        signer.verify(groupAlias, data, signatureData)

}
