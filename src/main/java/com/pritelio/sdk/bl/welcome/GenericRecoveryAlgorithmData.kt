/*
 * Holds a key with an optional auxiliary key and optional metadata, all byte arrays. Arrays
 * compare by reference, so equals and hashCode are overridden to use array contents, making two
 * instances built from equal bytes equal, with matching hashes.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep

@Keep
data class GenericRecoveryAlgorithmData(val key: ByteArray, val auxiliaryKey: ByteArray? = null, val metadata: ByteArray? = null) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GenericRecoveryAlgorithmData

        if (!key.contentEquals(other.key)) return false
        // Two null auxiliary keys match, while a null paired with a non-null array does not.
        if (auxiliaryKey != null) {
            if (other.auxiliaryKey == null) return false
            if (!auxiliaryKey.contentEquals(other.auxiliaryKey)) return false
        } else if (other.auxiliaryKey != null) return false
        if (metadata != null) {
            if (other.metadata == null) return false
            if (!metadata.contentEquals(other.metadata)) return false
        } else if (other.metadata != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.contentHashCode()
        // A null array adds 0 before the multiply-by-31 step, so null fields still give a stable
        // hash.
        result = 31 * result + (auxiliaryKey?.contentHashCode() ?: 0)
        result = 31 * result + (metadata?.contentHashCode() ?: 0)
        return result
    }
}
