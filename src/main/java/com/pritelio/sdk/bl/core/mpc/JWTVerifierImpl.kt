/*
 * Checks a signature using the certificate of one CertificateType in CertificateStore. When the
 * check returns false, it logs a warning and marks MultiDeviceManager's updatedCertificates as
 * expired, then still returns false.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.logger.Logger
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

class JWTVerifierImpl(val certificateType: CertificateType) : JWTVerifier {
    @Throws(
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class
    )
    override fun verifySignature(data: ByteArray, signature: ByteArray): Boolean {
        val isVerified = CertificateStore.verifySignature(certificateType, data, signature)
        if (!isVerified) {
            Logger.w("${certificateType.name} - could not verify data, re-downloading certificates")
            // Only a false result marks the certificates expired; an exception thrown by the check
            // skips this step.
            MultiDeviceManager.getInstance().updatedCertificates.setExpired()
        }
        return isVerified
    }
}
