/*
 * Holds one key's id, algorithm number, public key, mobile key-share bytes and cloud key-share
 * byte arrays, which Gson maps under the SerializedName field names. equals and hashCode are
 * overridden so that wrappers with the same byte contents count as equal and hash alike. Because
 * keyId, algorithm and publicKey are var, changing them after use as a map key or set element
 * changes the hash.
 */
package com.pritelio.sdk.bl.takeover

import com.google.gson.annotations.SerializedName

internal data class KeyShareDataWrapper(
    @SerializedName("keyId")
    var keyId: String,
    @SerializedName("algorithm")
    var algorithm: Int,
    @SerializedName("publicKey")
    var publicKey: String,
    @SerializedName("mobileKeyShareData")
    val mobileKeyShareData: ByteArray,
    @SerializedName("cloudKeyShares")
    val cloudKeyShares: ArrayList<ByteArray>
) {
    /**
     * The generated data-class equals compares ByteArray fields by reference, so
     * mobileKeyShareData and each cloud key share are compared by content here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other?.javaClass != javaClass) {
            return false
        }
        val that = other as KeyShareDataWrapper
        if (keyId != that.keyId) {
            return false
        }
        if (algorithm != that.algorithm) {
            return false
        }
        if (publicKey != that.publicKey) {
            return false
        }
        if (!mobileKeyShareData.contentEquals(that.mobileKeyShareData)) {
            return false
        }
        // Lists of different sizes are unequal. Otherwise shares are compared pairwise by index,
        // so the same shares in another order are unequal.
        return cloudKeyShares.size == that.cloudKeyShares.size &&
            cloudKeyShares.indices.all { cloudKeyShares[it].contentEquals(that.cloudKeyShares[it]) }
    }

    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + algorithm
        result = 31 * result + publicKey.hashCode()
        result = 31 * result + mobileKeyShareData.contentHashCode()
        // Mirrors List.hashCode but uses content hashes, so one share with hash h contributes 31 +
        // h, and share order changes the result.
        result = 31 * result + cloudKeyShares.fold(1) { hash, share -> 31 * hash + share.contentHashCode() }
        return result
    }
}
