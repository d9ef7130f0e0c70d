package com.pritelio.sdk.bl.core.extensions

import com.pritelio.sdk.bl.core.storage.CertificateType

/**
 * A signed payload: which service certificate verifies its inner signature and its metadata
 * signature, and the verifiers for them (null when there is none).
 */
interface HasPayload {
    fun payloadVerifier(): JWTVerifier?
    fun metadataPayloadVerifier(): JWTVerifier?
    fun payloadVerificationCertificate(): CertificateType?
    fun metadataVerificationCertificate(): CertificateType?
}
