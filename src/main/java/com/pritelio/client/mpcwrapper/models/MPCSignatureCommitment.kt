/*
 * Gson-mapped model pairing a key id with gamma and w commitments. Its proof getters serialize a
 * commitment each time they are read, and isValid needs both commitments to be non-empty.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.google.gson.annotations.SerializedName

@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCSignatureCommitment(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("gamma_commitments")
    val gammaCommitments: MPCCommitment = MPCCommitment(),
    @SerializedName("w_commitments")
    val w_commitments: MPCCommitment = MPCCommitment()
) {

     /**
      * This is a custom getter with no backing field, so it calls toSeralizedData again on every
      * read.
      */
     @get:Keep
     val gammaProof get() = gammaCommitments.toSeralizedData()

     @get:Keep
     val wProof get() = w_commitments.toSeralizedData()

    fun isValid(): Boolean {
        return !(gammaCommitments.isEmpty() || w_commitments.isEmpty())
    }
}
