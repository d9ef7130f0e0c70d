package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.bl.core.storage.preferences.SignatureVerifier

/**
 * A server service whose certificate the SDK downloads to verify what that service signs. id is the
 * service's name on the wire; trusted tells which CA of the environment the certificate chains to.
 */
enum class CertificateType(val id: String, val trusted: Boolean) {
    ZeeService("zs", true),
    SigningService("ss", true),
    PolicyService("ps", true),
    NCKMSService("nckms", true),
    NCWService("ncw", true);

    /**
     * One verifier per environment name, filled when the environments are loaded.
     */
    val signatureVerifiers = HashMap<String, SignatureVerifier>()
}
