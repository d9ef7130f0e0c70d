package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.google.gson.annotations.SerializedName

/**
 * MPCCommitments Class is used as a Kotlin Data Object
 * @property coefficientCommitments - MPCCommitment.
 * @property shareCommitments - MPCCommitment.
 * @property keyId - String.
 */
@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCCommitments(
    @SerializedName("coefficient_commitments")
    val coefficientCommitments: MPCCommitment = MPCCommitment(),
    @SerializedName("share_commitments")
    val shareCommitments: MPCCommitment = MPCCommitment(),
    @SerializedName("keyid")
    var keyId: String = ""
){

    /**
     * Method used to validate the MPCCommitments Data
     * @return true if neither commitment is empty
     */
    fun isValid():Boolean {
        // Valid only when both commitments have a non-empty commitment and salt. The keyId is not
        // checked, and a default-constructed instance is always invalid.
        return !coefficientCommitments.isEmpty() && ! shareCommitments.isEmpty()
    }
}
