/*
 * An MPC protocol payload read by Gson from JSON field names, with defaults for any field left
 * out. As a HasPayload, it chooses from its type and phase which certificate type verifies the
 * payload and which verifies the metadata. It then asks ServiceLocator for a JWTVerifier built on
 * that choice.
 */
package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.Keep

import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.extensions.HasPayload
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.annotations.SerializedName

import java.util.ArrayList
import java.util.HashMap

@Keep
data class MPCMessagePayload(
    @SerializedName("phase") val phase: Phase = Phase.MPC_ERROR_SETUP,
    @SerializedName("keyId") val keyId: String = "",
    @SerializedName("newKeyId") val newKeyId: String = "",
    @SerializedName("t") val t: Long = 0,
    @SerializedName("algorithm") val algorithm: Int = 0,
    @SerializedName("players") val players: ArrayList<MPCPlayer> = ArrayList<MPCPlayer>(),
    @SerializedName("newPlayers") val newPlayers: ArrayList<MPCPlayer> = ArrayList<MPCPlayer>(),
    @SerializedName("transaction") val transaction: String = "",
    @SerializedName("recipients") val recipients: ArrayList<String> = ArrayList<String>(),
    @SerializedName("messages") val messages: HashMap<String, MPCInnerMessages> = HashMap(),
    @SerializedName("type") val type: MessageType = MessageType.UNKNOWN,
    @SerializedName("signature") val signature: String = "",
    @SerializedName("ttl") val ttl: Long = 0,
    @SerializedName("tenantId") val tenantId: String = "",
    @SerializedName("newAlgorithm") val newAlgorithm: Int = 0
) : HasPayload {

    /**
     * The result depends only on metadataVerificationCertificate, which may be null.
     */
    override fun metadataPayloadVerifier(): JWTVerifier? {
        return ServiceLocator.instance.metadataPayloadVerifier(metadataVerificationCertificate())
    }

    override fun metadataVerificationCertificate(): CertificateType? {
        // PolicyService is chosen when the type or phase is in the signing sets, or the phase is
        // MPC_START_DERIVED_SETUP. Any other case yields null.
        val metadataCertificateType = if (MPCMessage.typesOfSigningMessages.contains(this.type) ||
            MPCMessage.phasesOfSigningMessages.contains(this.phase) ||
            this.phase == Phase.MPC_START_DERIVED_SETUP) {
            CertificateType.PolicyService
        } else {
            null
        }

        Logger.i("metadata certificate type:$metadataCertificateType")

        return metadataCertificateType
    }

    override fun payloadVerificationCertificate(): CertificateType? {
        // The signing check runs first and wins over the phase switch. For example, a
        // derived-setup phase whose type and phase are outside both signing sets gets NCKMSService
        // here, while the metadata check gives it PolicyService. Any other phase outside the
        // signing sets gets null.
        val certificateType = if (MPCMessage.typesOfSigningMessages.contains(this.type) ||
            MPCMessage.phasesOfSigningMessages.contains(this.phase)) {
            CertificateType.SigningService
        } else {
            when(this.phase) {
                Phase.MPC_START_DERIVED_SETUP ,
                Phase.MPC_START_ADD_DEVICE -> CertificateType.NCKMSService
                else -> null
            }
        }

        Logger.i("payload certificate type:$certificateType")

        return certificateType
    }

    override fun payloadVerifier(): JWTVerifier? {
        return ServiceLocator.instance.payloadVerifier(payloadVerificationCertificate())
    }

}
