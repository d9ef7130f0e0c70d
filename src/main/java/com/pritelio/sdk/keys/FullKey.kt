/*
 * Carries a key's id, key material, algorithm and any error from a key operation. Its string form
 * and metadata map expose only the id and algorithm, leaving key material out.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioError

@Keep
data class FullKey(
    var keyId: String? = null,
    val privateKey: String? = null,
    val publicKey: String? = null,
    var algorithm: Algorithm? = null,
    var error: PritelioError? = null
) {

    override fun toString(): String {
        return "(keyId='$keyId', algorithm=$algorithm)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FullKey

        if (keyId != other.keyId) return false
        if (privateKey != other.privateKey) return false
        if (publicKey != other.publicKey) return false
        if (error != other.error) return false
        return algorithm == other.algorithm
    }

    /**
     * Combines the five fields in the order equals checks them, with the 31 multiplier and null
     * counting as zero, so equal keys hash alike.
     */
    override fun hashCode(): Int {
        var result = keyId?.hashCode() ?: 0
        result = 31 * result + (privateKey?.hashCode() ?: 0)
        result = 31 * result + (publicKey?.hashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        return result
    }

    /**
     * The algorithm is reported by name, or null when unset.
     */
    fun getMetadata() = mapOf(
        Pair("keyId", keyId),
        Pair("algorithm", algorithm?.name),
    )

}
