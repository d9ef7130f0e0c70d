/*
 * Groups the MTA requests for one transaction under txId and a mutable keyId. Every accessor takes
 * a request index and forwards to that CMPMTARequest, so callers can read the fields by number. To
 * read the proofs, a caller loops proofIndex from 0 until proofKeyCount(index), gets each name
 * from proofKey, and passes it to serializedProof. Equality ignores keyId.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPMTARequests(@SerializedName("mta_requests") val mta_requests: Array<CMPMTARequest> = emptyArray(),
                          @SerializedName("txid") val txId: String = "",
                          @SerializedName("keyid") var keyId: String = "") {

    /**
     * Requires at least one request and a non-blank txId. The contents of each request are not
     * checked.
     */
    fun isValid() = mta_requests.isNotEmpty() && txId.isNotBlank()

    @Keep
    fun mtaRequestCount(): Int = mta_requests.size

    @Keep
    fun serializedA(index: Int) = mta_requests[index].serializedA()

    @Keep
    fun serializedB(index: Int) = mta_requests[index].serializedB()

    @Keep
    fun serializedCommitment(index: Int) = mta_requests[index].serializedCommitment()

    @Keep
    fun serializedMessage(index: Int) = mta_requests[index].serializedMessage()

    @Keep
    fun serializedZ(index: Int) = mta_requests[index].serializedZ()

    @Keep
    fun proofKeyCount(index: Int) = mta_requests[index].proofs.keys.count()

    /**
     * elementAt walks the key set from its start on each call, in HashMap iteration order. An
     * index at or beyond proofKeyCount(index) throws IndexOutOfBoundsException.
     */
    @Keep
    fun proofKey(index: Int, proofIndex: Int) = mta_requests[index].proofs.keys.elementAt(proofIndex)

    @Keep
    fun serializedProof(index: Int, key: String) = mta_requests[index].serializedProof(key)

    // keyId is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPMTARequests

        // contentEquals calls equals on the data-class elements, so the requests are compared
        // field by field.
        if (!mta_requests.contentEquals(other.mta_requests)) return false
        if (txId != other.txId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mta_requests.contentHashCode()
        result = 31 * result + txId.hashCode()
        return result
    }
}
