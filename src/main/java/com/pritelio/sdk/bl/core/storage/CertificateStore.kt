/*
 * Keeps per-environment signature verifiers, reached through each certificate type's
 * signatureVerifiers map, and uses them to import hex-encoded keys and to check signatures.
 * Importing a key touches only the verifier for one environment. Verification walks all of a
 * type's verifiers in whatever order the map yields them.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.bl.core.storage.preferences.SignatureVerifier
import com.pritelio.sdk.bl.logger.Logger
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException

internal class CertificateStore {

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun importKey(service: CertificateType, env: String, key: String) {
        val verifier: SignatureVerifier? = service.signatureVerifiers[env]
        verifier?.remove()
        verifier?.importKey(key.fromHexString())
    }

    companion object {
        const val prefix = "ServiceCertificate"
        /**
         * Ids of every CertificateType value, in the enum's declared order.
         */
        val serviceNames = CertificateType.values().map { it.id }

        @Throws(
            InvalidKeyException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            SignatureException::class
        )
        /**
         * Returns false when the map is empty or when no verifier reports canVerify(). A verifier
         * that can verify but rejects the signature ends the loop with false, so verifiers for
         * later environments are never consulted.
         */
        fun verifySignature(
            service: CertificateType,
            input: ByteArray,
            signature: ByteArray
        ): Boolean {
            val signatureVerifiers = service.signatureVerifiers
            Logger.i("signatureVerifiers size: ${signatureVerifiers.size}, service: ${service.id}, signatureVerifiers: $signatureVerifiers")
            // Only the first verifier that is able to verify decides the result
            for ((env, verifier) in signatureVerifiers) {
                Logger.i("$verifier, env: $env")
                if (verifier.canVerify()) {
                    Logger.i("Can verify signature for service: ${service.id}, $verifier, env: $env")
                    val isVerified = verifier.verify(input, signature)
                    if (isVerified.not()) {
                        Logger.e("Failed to verify signature for service: ${service.id}, $verifier, env: $env")
                    }
                    return isVerified
                }
            }
            return false
        }
    }
}
