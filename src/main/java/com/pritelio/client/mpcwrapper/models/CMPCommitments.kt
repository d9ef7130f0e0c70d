/*
 * Pairs an MPCCommitment with its key id for Gson, and counts as valid only when that commitment
 * is not empty.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPCommitments(
    @SerializedName("commitment")
    val commitment: MPCCommitment = MPCCommitment(),
    @SerializedName("keyid")
    var keyId: String = ""
) {

    fun isValid(): Boolean = !commitment.isEmpty()
}
