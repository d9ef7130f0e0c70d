/*
 * Carries the five string fields of a CMP decommitment as Gson reads them, each defaulting to
 * empty so that missing JSON keys leave blanks.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPDecommitment(
    @SerializedName("R")
    val R: String = "",
    @SerializedName("X")
    val X: String = "",
    @SerializedName("paillier_public_key")
    val paillier_public_key: String = "",
    @SerializedName("ring_pedersen_public_key")
    val ring_pedersen_public_key: String = "",
    @SerializedName("seed")
    val seed: String = ""
) {
    /**
     * The fold ANDs every field's non-blank check, so a single empty or whitespace-only field, for
     * example seed = " ", makes the whole result false.
     */
    fun isValid(): Boolean =
        arrayOf(
            X,
            R,
            paillier_public_key,
            ring_pedersen_public_key,
            seed
        ).fold(true) { prev, next -> prev && next.isNotBlank() }
}
