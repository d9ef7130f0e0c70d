/*
 * Tracks recovery of one key by id and algorithm; the recovery status is left out of equality and
 * hashing, so a record moving from downloaded to success stays equal.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyRecovery(
    var keyId: String? = null,
    var algorithm: Algorithm? = null,
    var keyRecoveryStatus: KeyRecoveryStatus? = null
) {
    // Identity is the key id and algorithm; the status is not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeyRecovery

        if (keyId != other.keyId) return false
        return algorithm == other.algorithm
    }

    override fun hashCode(): Int {
        // Nulls hash as zero, so a record with no id and no algorithm hashes to 0.
        var result = keyId?.hashCode() ?: 0
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "(keyId='$keyId', algorithm=$algorithm, keyRecoveryStatus=$keyRecoveryStatus)"
    }
}
