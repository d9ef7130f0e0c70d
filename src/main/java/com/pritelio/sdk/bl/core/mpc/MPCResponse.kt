/*
 * Carries one MPC protocol message between players, with Gson names mapping each field to its JSON
 * key. equals, hashCode and toString are overridden so that the recipients array is compared,
 * hashed and printed by its contents rather than by reference.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.google.gson.annotations.SerializedName

/**
 * The defaults describe an empty message in the MPC_ERROR_SETUP phase at MPC_PROTOCOL_VERSION.
 */
data class MPCResponse(
    @SerializedName("sender")
    val playerId: String = "",
    @SerializedName("transaction")
    val transaction: String = "",
    @SerializedName("phase")
    val phase: Phase = Phase.MPC_ERROR_SETUP,
    @SerializedName("payload")
    var payload: Any? = null,
    @SerializedName("recipients")
    val recipients: Array<String> = emptyArray(),
    @SerializedName("metadata")
    val metaData: MetaData = MetaData(),
    @SerializedName("sig")
    var signature: String? = null,
    @SerializedName("version")
    val version: Long = MPC_PROTOCOL_VERSION,
    @SerializedName("cosignerVersion")
    val cosignerVersion: Long = MPC_PROTOCOL_VERSION
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCResponse

        if (playerId != other.playerId) return false
        if (transaction != other.transaction) return false
        if (phase != other.phase) return false
        // payload and signature are var, so changing either one after the object is put in a
        // HashSet or used as a map key changes its equality and its hash.
        if (payload != other.payload) return false
        // arrays are compared by content
        if (!recipients.contentEquals(other.recipients)) return false
        if (metaData != other.metaData) return false
        if (signature != other.signature) return false
        if (version != other.version) return false
        return cosignerVersion == other.cosignerVersion
    }

    override fun hashCode(): Int {
        var result = playerId.hashCode()
        result = 31 * result + transaction.hashCode()
        result = 31 * result + phase.hashCode()
        result = 31 * result + (payload?.hashCode() ?: 0)
        result = 31 * result + recipients.contentHashCode()
        result = 31 * result + metaData.hashCode()
        result = 31 * result + (signature?.hashCode() ?: 0)
        // toInt() truncates the Long versions, so only their low 32 bits affect the hash, and
        // equal objects still hash alike.
        result = 31 * result + version.toInt()
        result = 31 * result + cosignerVersion.toInt()
        return result
    }

    override fun toString(): String {
        // contentToString prints recipients as [a, b] instead of as an array identity.
        return "MPCResponse(playerId='$playerId', " +
                "transaction='$transaction', " +
                "phase=$phase, " +
                "payload=$payload, " +
                "recipients=${recipients.contentToString()}, " +
                "metaData=$metaData, " +
                "signature=$signature, " +
                "version=$version, " +
                "cosignerVersion=$cosignerVersion)"
    }
}
