/*
 * Checks a PEM certificate against the trusted or untrusted CA of the environment whose name
 * matches env.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.extensions.CertificateVerifier

class CertificateVerifierImpl : CertificateVerifier {

    override fun verifyCertificate(env: String, pem: String, trusted: Boolean): Boolean {
        // An unknown env name gives null here, so the result is false; the PEM is trimmed before
        // it is verified.
        val environment =  EnvironmentProvider.instance.availableEnvironments().find { it.env() == env }
        if (trusted) {
            return environment?.certificateFetcher()?.verifyTrustedCertificate(pem.trim()) ?: false
        } else {
            return environment?.certificateFetcher()?.verifyUntrustedCertificate(pem.trim()) ?: false
        }
    }
}
