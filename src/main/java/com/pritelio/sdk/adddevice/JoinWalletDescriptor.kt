/*
 * Identifies a join-wallet request by request id, provision key id and algorithm, and carries a
 * mutable status alongside them.
 */
package com.pritelio.sdk.adddevice

import androidx.annotation.Keep
import com.pritelio.sdk.keys.Algorithm

@Keep
data class JoinWalletDescriptor(
    val requestId: String? = null,
    var provisionKeyId: String? = null,
    var algorithm: Algorithm? = null,
    var status: JoinWalletStatus? = null
) {
    // status is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as JoinWalletDescriptor
        if (requestId != other.requestId) return false
        if (provisionKeyId != other.provisionKeyId) return false
        return algorithm == other.algorithm
    }

    /**
     * Hashes the same three fields that equals compares, so descriptors that differ only in status
     * hash alike and stay consistent in hash-based collections.
     */
    override fun hashCode(): Int {
        // A null field adds 0: with every field null the result is 0, and with only algorithm set
        // it is 31*0+0, then 31*0 plus the algorithm's hash, which is that hash.
        var result = requestId?.hashCode() ?: 0
        result = 31 * result + (provisionKeyId?.hashCode() ?: 0)
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "(requestId=$requestId, provisionKeyId=$provisionKeyId, algorithm=$algorithm, status=$status)"
    }
}
