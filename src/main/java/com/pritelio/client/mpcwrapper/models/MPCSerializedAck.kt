/*
 * Pairs an ack byte array with a key id. Equality, hashing and text use the array's contents.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.google.gson.annotations.SerializedName

@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCSerializedAck(
    @SerializedName("ack") val ack: ByteArray = byteArrayOf(),
    @SerializedName("keyid") val keyId : String = ""
) {

    /**
     * Overridden because generated data class equality compares arrays by identity, so equal bytes
     * would otherwise compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSerializedAck

        if (!ack.contentEquals(other.ack)) return false
        if (keyId != other.keyId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ack.contentHashCode()
        result = 31 * result + keyId.hashCode()
        return result
    }

    /**
     * contentToString prints the bytes, not the array's identity.
     */
    override fun toString(): String {
        return "MPCSerializedAck(ack=${ack.contentToString()}, keyId=$keyId)"
    }


}
