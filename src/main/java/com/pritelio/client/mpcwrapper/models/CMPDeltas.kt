/*
 * Wraps a Gson-mapped list of CMPDelta entries with the transaction id they belong to and a
 * mutable key id. Callers read the deltas by position, and each accessor forwards to the entry at
 * that position. Equality and hashing cover the array contents and txId.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPDeltas(@SerializedName("deltas") val deltas: Array<CMPDelta> = emptyArray(),
                     @SerializedName("txid") val txId: String = "",
                     @SerializedName("keyid") var keyId: String = "") {

    /**
     * True only when there is at least one delta and txId holds non-whitespace text. keyId is
     * never checked.
     */
    fun isValid() = deltas.isNotEmpty() && txId.isNotBlank()

    @Keep
    fun deltasCount(): Int = deltas.size

    /**
     * An index outside 0 until deltasCount() throws ArrayIndexOutOfBoundsException, and so do the
     * two accessors below.
     */
    @Keep
    fun serializedDELTA(index: Int) = deltas[index].serializedDELTA()

    @Keep
    fun serializedDelta(index: Int) = deltas[index].serializedDelta()

    @Keep
    fun serializedDeltaProof(index: Int) = deltas[index].serializedDeltaProof()

    // keyId is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPDeltas

        if (!deltas.contentEquals(other.deltas)) return false
        if (txId != other.txId) return false

        return true
    }

    override fun hashCode(): Int {
        // contentHashCode matches the contentEquals check in equals, so two objects that compare
        // equal also hash the same.
        var result = deltas.contentHashCode()
        result = 31 * result + txId.hashCode()
        return result
    }
}
