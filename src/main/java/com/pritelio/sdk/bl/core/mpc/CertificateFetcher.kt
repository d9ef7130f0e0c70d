/*
 * Verifies PEM certificates against two CA sets, one built from the trusted CA string and one from
 * the untrusted CA string, and reads a certificate's CN through the trusted verifier. Player
 * certificates are checked against the untrusted set for mobile players and the trusted set
 * otherwise. When that check fails, the certificate's validity window is logged in UTC and local
 * form, along with which validity rule it breaks, and the result is not changed.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.CertificateVerifierWrapper
import com.pritelio.client.mpcwrapper.toX509Certificate
import com.pritelio.sdk.bl.logger.Logger

import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

class CertificateFetcher(private val trustedCA: String, private val untrustedCA: String) {

    /**
     * Both verifiers are initialized once, at construction, so every later call reuses the same CA
     * material.
     */
    private val trustedVerifier = CertificateVerifierWrapper().apply {
        initialize(trustedCA)
    }
    private val untrustedVerifier = CertificateVerifierWrapper().apply {
        initialize(untrustedCA)
    }

    private fun logFailedVerification(verified: Boolean, pem: String, isMobile: Boolean) {
        if (!verified) {
            // runCatching swallows any parse or formatting failure, so the diagnostic logging can
            // never throw into the verification path.
            runCatching {
                val cert = pem.toByteArray().toX509Certificate()
                val currentTime = Date()
                val notBefore = cert.notBefore
                val notAfter = cert.notAfter
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                val notBeforeInUtc = OffsetDateTime.ofInstant(notBefore.toInstant(), ZoneOffset.UTC).format(formatter)
                val notAfterInUtc = OffsetDateTime.ofInstant(notAfter.toInstant(), ZoneOffset.UTC).format(formatter)
                val currentTimeInUtc = OffsetDateTime.now(ZoneOffset.UTC).format(formatter)
                Logger.e("Failed to verify certificate:" +
                        "\ncurrentTimeInUtc: $currentTimeInUtc," +
                        "\nnotBeforeInUtc: $notBeforeInUtc," +
                        "\nnotAfterInUtc: $notAfterInUtc," +
                        "\ncurrentTime: $currentTime, notBefore: $notBefore, notAfter: $notAfter, isMobile: $isMobile"
                )
                // checkValidity tests against the current time, and catching the specific
                // exceptions tells an expired certificate apart from one that is not yet valid.
                try {
                    cert.checkValidity()
                } catch (e: CertificateExpiredException) {
                    Logger.e("Certificate is expired", e)
                } catch (e: CertificateNotYetValidException) {
                    Logger.e("Certificate is not yet valid", e)
                } catch (e: Exception) {
                    Logger.e("Failed to check validity of certificate", e)
                }
            }
        }
    }

    /**
     * If the wrapper throws, this logs the error and returns null.
     */
    internal fun getCn(pem: String): String? =
        runCatching { trustedVerifier.getCn(pem) }
            .onFailure { Logger.e("got exception in getCn", it) }.getOrNull()

    internal fun verifyPlayerCertificate(isMobile: Boolean, pem: String): Boolean =
        (if (isMobile) untrustedVerifier.verifyCA(pem) else trustedVerifier.verifyCA(pem))
            .also {
                logFailedVerification(it, pem, isMobile)
            }

    /**
     * Unlike verifyPlayerCertificate, this method and the untrusted one below log nothing when
     * verification fails.
     */
    internal fun verifyTrustedCertificate(pem: String): Boolean = trustedVerifier.verifyCA(pem)

    internal fun verifyUntrustedCertificate(pem: String): Boolean = untrustedVerifier.verifyCA(pem)
}
