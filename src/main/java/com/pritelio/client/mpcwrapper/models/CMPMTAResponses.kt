/*
 * Wraps an array of CMPMTAResponse entries with an acknowledgement and a transaction id, and
 * forwards each indexed accessor to the entry at that position. @Keep keeps code shrinking from
 * renaming or removing these members. Equality and hashing compare array contents rather than
 * array references. keyId, a var that can be set after parsing, is left out of both.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Base64

@Keep
data class CMPMTAResponses(
    @SerializedName("mta_responses")
    val mta_responses: Array<CMPMTAResponse> = arrayOf(),
    @SerializedName("ack")
    val ack: String = "",
    @SerializedName("txid")
    val txId: String = "",
    @SerializedName("keyid")
    var keyId: String = "",
) {
    // keyId is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPMTAResponses

        // A data class's generated equals compares arrays by reference, so contentEquals is used
        // to compare them element by element through each CMPMTAResponse's own equality.
        if (!mta_responses.contentEquals(other.mta_responses)) return false
        if (ack != other.ack) return false
        if (txId != other.txId) return false

        return true
    }

    /**
     * The first index picks the entry and throws ArrayIndexOutOfBoundsException at or past
     * mtaResponsesCount. keyIndex then indexes that entry's gamma proof keys, so (1, 0) gives the
     * first key of the second entry.
     */
    @Keep
    fun gammaProofKey(index: Int, keyIndex: Int) = mta_responses[index].gammaProofKey(keyIndex)

    @Keep
    fun gammaProofKeyCount(index: Int) = mta_responses[index].gammaProofKeyCount()

    @Keep
    fun kGammaKey(index: Int, keyIndex: Int) = mta_responses[index].kGammaKey(keyIndex)

    @Keep
    fun kGammaKeyCount(index: Int) = mta_responses[index].kGammaKeyCount()

    @Keep
    fun kXKey(index: Int, keyIndex: Int) = mta_responses[index].kXKey(keyIndex)

    @Keep
    fun kXKeyCount(index: Int) = mta_responses[index].kXKeyCount()

    @Keep
    fun mtaResponsesCount() = mta_responses.size

    @Keep
    fun serializedAck(): ByteArray =
        Base64.getDecoder().decode(ack)

    @Keep
    fun serializedGAMMA(index: Int): ByteArray? = mta_responses[index].serializedGAMMA()

    @Keep
    fun serializedGammaProof(index: Int, key: String): ByteArray = mta_responses[index].serializedGammaProof(key)

    @Keep
    fun serializedKGammaCommitment(index: Int, key: String): ByteArray? = mta_responses[index].serializedKGammaCommitment(key)

    @Keep
    fun serializedKGammaMessage(index: Int, key: String): ByteArray? = mta_responses[index].serializedKGammaMessage(key)

    @Keep
    fun serializedKGammaProof(index: Int, key: String): ByteArray? = mta_responses[index].serializedKGammaProof(key)

    @Keep
    fun serializedKXCommitment(index: Int, key: String): ByteArray? = mta_responses[index].serializedKXCommitment(key)

    @Keep
    fun serializedKXMessage(index: Int, key: String): ByteArray? = mta_responses[index].serializedKXMessage(key)

    @Keep
    fun serializedKXProof(index: Int, key: String): ByteArray? = mta_responses[index].serializedKXProof(key)

    override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal objects get equal hash codes. keyId must
        // stay out of this method as it does there.
        var result = mta_responses.contentHashCode()
        result = 31 * result + ack.hashCode()
        result = 31 * result + txId.hashCode()
        return result
    }

    /**
     * True only with at least one response and a txId that holds a non-whitespace character; ack
     * is not checked.
     */
    val isValid: Boolean
        get() = mta_responses.isNotEmpty() && txId.isNotBlank()

}
