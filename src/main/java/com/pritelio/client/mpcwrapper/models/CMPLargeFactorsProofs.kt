/*
 * Holds hex-encoded proofs keyed by name, and decodes them to bytes on request.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class CMPLargeFactorsProofs(
        @SerializedName("keyid") var keyId: String = "",
        @SerializedName("large_factors_proofs") val large_factors_proofs: HashMap<String, String> = HashMap()) {

    /**
     * Checks only that the map has entries. keyId may still be empty.
     */
    fun isValid() = large_factors_proofs.isNotEmpty()

    /**
     * Returns null when the key is absent. Otherwise the stored hex text is converted by
     * fromHexToBinaryArray.
     */
    @Keep
    fun serializedProof(key: String): ByteArray? = large_factors_proofs[key]?.fromHexToBinaryArray()

    /**
     * Builds a new list in the HashMap's iteration order, which is not sorted.
     */
    @Keep
    fun getLargeProofsKeys(): ArrayList<String> = ArrayList(large_factors_proofs.keys)

    @Keep
    fun getLargeProofsKeysCount(): Int = large_factors_proofs.keys.count()

}
