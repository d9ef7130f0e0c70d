/*
 * Describes a key by id, algorithm and status; in hash sets and maps the same key in different
 * states counts once.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyDescriptor(
    var keyId: String? = null,
    var algorithm: Algorithm? = null,
    var keyStatus: KeyStatus? = null
) {
    // Identity is the key id and algorithm; the status is not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KeyDescriptor

        if (keyId != other.keyId) return false
        return algorithm == other.algorithm
    }

    override fun hashCode(): Int {
        // The hash mixes id then algorithm with 31, null as zero, consistent with equals.
        var result = keyId?.hashCode() ?: 0
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "(keyId='$keyId', algorithm=$algorithm, keyStatus=$keyStatus)"
    }
}
