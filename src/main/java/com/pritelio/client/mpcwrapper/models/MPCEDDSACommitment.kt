/*
 * Holds MPCCommitment values and a key id read from the JSON keys commitments and keyid. It counts
 * as valid once at least one commitment is present.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MPCEDDSACommitment(
    @SerializedName("commitments")
    val commitments: Array<MPCCommitment> = arrayOf(),
    @SerializedName("keyid")
    var keyId: String = "",
) {
    fun getCommits(): Array<MPCCommitment> {
        return commitments
    }

    fun isValid(): Boolean {
        return commitments.isNotEmpty()
    }

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCEDDSACommitment

        if (!commitments.contentEquals(other.commitments)) return false
        if (keyId != other.keyId) return false

        return true
    }

    /**
     * Starts from the array's content hash so that instances which equals finds alike, element by
     * element, also hash alike.
     */
    override fun hashCode(): Int {
        var result = commitments.contentHashCode()
        result = 31 * result + keyId.hashCode()
        return result
    }
}
