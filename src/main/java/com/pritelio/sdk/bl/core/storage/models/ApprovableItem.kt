/*
 * Describes an item awaiting approval that carries a signed payload, along with its id, issue time
 * and device. It builds JWT verifiers for its payload and metadata by passing the matching
 * certificates to the service locator.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.extensions.HasPayload
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateType
import java.io.Serializable

interface ApprovableItem : Serializable, HasPayload {

    val id: String
    val iat: Long
    var deviceId: String

    fun isValid(): Boolean

    /**
     * Returns null without asking the locator when no metadata certificate is set.
     */
    override fun metadataPayloadVerifier(): JWTVerifier? {
        if (metadataVerificationCertificate() == null) return null
        return ServiceLocator.instance.metadataPayloadVerifier(metadataVerificationCertificate())
    }

    /**
     * Unlike the metadata case, passes the payload certificate to the locator with no null check.
     */
    override fun payloadVerifier(): JWTVerifier? {
        return ServiceLocator.instance.payloadVerifier(payloadVerificationCertificate())
    }

}
