package com.pritelio.sdk.bl.core.extensions

/**
 * Checks a PEM certificate against the trusted or the untrusted CA of the named environment.
 */
interface CertificateVerifier {
    fun verifyCertificate(env: String, pem: String, trusted: Boolean): Boolean
}
