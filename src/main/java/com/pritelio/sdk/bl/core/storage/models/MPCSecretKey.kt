/*
 * Holds a key id with secret and auxiliary byte arrays, serialized by Gson under the given JSON
 * names; equality and hashing compare array contents, not array references.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.google.gson.annotations.SerializedName

data class  MPCSecretKey(

    @SerializedName("keyId")
    var keyId: String = "",

    @SerializedName("value")
    var secret: ByteArray? = byteArrayOf(),

    @SerializedName("auxiliaryKey")
    val auxiliaryKey: ByteArray? = byteArrayOf()

) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSecretKey

        if (keyId != other.keyId) return false
        // Two null arrays match, but a null and an empty array do not; a null array hashes as
        // zero.
        if (!secret.contentEquals(other.secret)) return false
        if (!auxiliaryKey.contentEquals(other.auxiliaryKey)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + secret.contentHashCode()
        result = 31 * result + auxiliaryKey.contentHashCode()
        return result
    }
}
