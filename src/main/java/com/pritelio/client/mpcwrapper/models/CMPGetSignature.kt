/*
 * Carries the Base64-encoded strings received for one transaction, plus txId and a mutable keyId.
 * Callers loop from 0 until sisCount() and decode each entry with serializedSis. Equality compares
 * the array contents and txId.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Base64

@Keep
data class CMPGetSignature(@SerializedName("sis") val sis: Array<String> = emptyArray(),
                           @SerializedName("txid") val txId: String = "",
                           @SerializedName("keyid") var keyId: String = "") {

    fun isValid() = sis.isNotEmpty() && txId.isNotBlank()

    /**
     * Uses the basic java.util decoder, so MIME line breaks or URL-safe characters in the string
     * make it throw IllegalArgumentException. An index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    @Keep
    fun serializedSis(index: Int) = Base64.getDecoder().decode(sis[index])!!

    @Keep
    fun sisCount(): Int = sis.size

    // keyId is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPGetSignature

        if (!sis.contentEquals(other.sis)) return false
        if (txId != other.txId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sis.contentHashCode()
        result = 31 * result + txId.hashCode()
        return result
    }
}
