/*
 * Signs and verifies bytes with keys held in a Java KeyStore, which is the Android one by default,
 * looked up by alias. The store is loaded once at construction, and a load failure is only logged.
 * Signing finds the private key, runs a Signature of the configured algorithm, and passes the raw
 * bytes through the algorithm's getSignature transform. It then reports a SignedResult to the
 * listener, and the suspending form simply wraps that listener. Verification uses the public key
 * from the certificate stored under the alias.
 */
package com.pritelio.sdk.bl.core.storage.signature

import com.pritelio.client.preferences.base.KeyResult
import com.pritelio.sdk.bl.logger.Logger
import java.io.Serializable
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.Certificate
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class Signer(
        private val signatureAlgorithm: SignatureAlgorithm,
        private val keyStoreProvider: String = "AndroidKeyStore"
) : SignatureProvider, Serializable {

    @Transient
    private val keyStore = KeyStore.getInstance(keyStoreProvider).apply {
        try {
            load(null)
        } catch (ex: Exception) {
            Logger.w(ex, "error instantiating signer")
        }
    }

    /**
     * Calls getKey with no password; any exception becomes a KeyResult holding a null key and the
     * error, instead of propagating.
     */
    fun findKey(keyId: String): KeyResult {

        return try {
            KeyResult(keyStore.getKey(keyId, null), null)
        } catch (ex: Exception) {
            Logger.w("Unable to find key for: $keyId")

            return KeyResult(null, ex)
        }
    }

    override fun sign(keyId: String, toBeSigned: ByteArray, resultListener: SignatureResult) {

        val keyResult = findKey(keyId)
        // A missing alias and a key that is not private both fall through to error code 101.
        val key = keyResult.key as? PrivateKey
        if (key == null) {
            Logger.i("$keyId - key is not found")
            Logger.e("Failed to sign message", keyResult.error)

            resultListener.onSignatureResult(SignedResult(null, cancelled = false, errorCode = 101))

            return
        }

        val signature = Signature.getInstance(signatureAlgorithm.algorithm)
        // Signing runs synchronously, so the listener fires before this method returns.
        signature.initAndSign(key, toBeSigned, this, resultListener)
    }

    /**
     * The listener runs synchronously inside sign. Exceptions thrown while
     * signing propagate to the caller.
     */
    override suspend fun sign(keyId: String, toBeSigned: ByteArray) = suspendCancellableCoroutine<SignedResult?> { continuation ->
        sign(keyId, toBeSigned, object : SignatureResult {

            override fun onSignatureResult(result: SignedResult) {

                // Skips the resume when the continuation has already been cancelled.
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            }
        })
    }

    @Throws(KeyStoreException::class)
    fun getCertificate(keyId: String): Certificate {

        return keyStore.getCertificate(keyId)
    }

    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
            SignatureException::class)
    override fun verify(keyId: String, data: ByteArray, signatureData: ByteArray): Boolean {

        val signature = Signature.getInstance(signatureAlgorithm.algorithm)

        val certificate = getCertificate(keyId)
        // Verification needs only the public key, which is taken from the certificate stored under
        // the alias.
        signature.initVerify(certificate.publicKey)
        signature.update(data)

        return signature.verify(signatureData)
    }

    companion object {

        @Throws(InvalidKeyException::class, SignatureException::class)
        internal fun Signature.initAndSign(key: PrivateKey, data: ByteArray, signer: Signer,
                                           resultListener: SignatureResult) {

            initSign(key)
            update(data)
            finishSignature(signer, resultListener)
        }

        @Throws(SignatureException::class)
        private fun Signature.finishSignature(signer: Signer, result: SignatureResult) {

            sign().apply {
                // Applies the algorithm's post-processing to the raw signature bytes before
                // wrapping them with error code 0.
                val extended = signer.signatureAlgorithm.getSignature.invoke(this)
                result.onSignatureResult(SignedResult(extended, cancelled = false, errorCode = 0))
            }
        }
    }
}
