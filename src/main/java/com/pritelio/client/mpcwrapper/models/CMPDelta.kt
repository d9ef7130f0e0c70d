/*
 * Holds three Base64 strings from a CMP delta message and decodes each one to bytes with the basic
 * java.util.Base64 decoder.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Base64

@Keep
data class CMPDelta(
    @SerializedName("DELTA")
    val DELTA: String = "",
    @SerializedName("delta")
    val delta: String = "",
    @SerializedName("delta_proof")
    val delta_proof: String = ""
) {
    /**
     * The basic decoder throws IllegalArgumentException on non-Base64 input such as URL-safe
     * characters or line breaks. DELTA and delta are separate fields that differ only in case.
     */
    fun serializedDELTA(): ByteArray = Base64.getDecoder().decode(DELTA)

    fun serializedDelta(): ByteArray = Base64.getDecoder().decode(delta)

    fun serializedDeltaProof(): ByteArray = Base64.getDecoder().decode(delta_proof)

}
