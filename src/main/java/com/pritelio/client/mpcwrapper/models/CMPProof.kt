/*
 * Gson model for three proof strings that counts as valid only when none of them is empty or
 * whitespace. CMPProofs reads these strings to produce byte arrays.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPProof(
    @SerializedName("paillier_blum_zkp")
    val paillier_blum_zkp: String = "",
    @SerializedName("ring_pedersen_param_zkp")
    val ring_pedersen_param_zkp: String = "",
    @SerializedName("schnorr_s")
    val schnorr_s: String = ""
) {
    val isValid: Boolean
        get() = arrayOf(paillier_blum_zkp, ring_pedersen_param_zkp, schnorr_s).all { it.isNotBlank() }
}
