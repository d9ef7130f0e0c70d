/*
 * Mutable record of a key takeover. Its equals and hashCode identify it by key id plus algorithm,
 * while the takeover status is carried but ignored by both.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyTakeover(var keyId: String? = null, var algorithm: Algorithm? = null, var keyTakeoverStatus: KeyTakeoverStatus? = null)
{
    override fun equals(other: Any?): Boolean
    {
        if (this === other)
            return true

        if (other?.javaClass != KeyTakeover::class.java)
            return false

        other as KeyTakeover

        if (keyId != other.keyId)
            return false

        // Algorithm is matched by reference (!==), not by equals, so two distinct Algorithm
        // instances never match here.
        if (algorithm !== other.algorithm)
            return false

        // keyTakeoverStatus is not compared, so records that differ only in status are equal.
        return true
    }

    override fun hashCode(): Int
    {
        var result = keyId?.hashCode() ?: 0
        // Uses the 31-multiplier combine over the same two fields equals checks, with 0 for null,
        // so equal records share a hash.
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String
    {
        return "(keyId='$keyId', algorithm=$algorithm, fullKeyStatus=$keyTakeoverStatus)"
    }
}
