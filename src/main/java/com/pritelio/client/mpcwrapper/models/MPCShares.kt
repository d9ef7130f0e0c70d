/*
 * Bundles a key id, an algorithm code, hex coefficient proofs and per-key recipient shares, with
 * helpers that decode them into byte arrays. Equality is written out so that arrays compare by
 * content.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCShares(
    @SerializedName("keyid") var keyId: String = "",
    @SerializedName("algorithm") val algorithm : Int = 0,
    @SerializedName("coefficient_proofs") val coefficientProofs : Array<String> = arrayOf(),
    @SerializedName("shares") val shares: MPCRecipientShare = MPCRecipientShare()
) {

    /**
     * algorithm is not compared, so values differing only in algorithm are equal. shares are
     * compared entry by entry through the map.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCShares

        if (keyId != other.keyId) return false
        if (!coefficientProofs.contentEquals(other.coefficientProofs)) return false
        if (shares != other.shares) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + coefficientProofs.contentHashCode()
        result = 31 * result + shares.hashCode()
        return result
    }

    override fun toString(): String {
        return "MPCShares(keyId=$keyId, algorithm=$algorithm, coefficientProofs=${coefficientProofs.contentToString()}, shares=$shares)"
    }

    /**
     * Returns the cached array from MPCRecipientShare, whose keyIds have been set from the map
     * keys.
     */
    fun parsedShares() = shares.parsedShares

    /**
     * Decodes each proof on every call, in array order. An empty array gives an empty result.
     */
    fun serializedCoefficients(): Array<ByteArray> {
        val parsedCoefficients = ArrayList<ByteArray>()
        coefficientProofs.forEach {
            parsedCoefficients.add(it.fromHexToBinaryArray())
        }
        return parsedCoefficients.toTypedArray()
    }
}
