/*
 * Gson-mapped wrapper for an array of signature commitments. Setting keyId copies the value into
 * every element, isValid needs all elements to be valid, and equals and hashCode compare array
 * contents.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.google.gson.annotations.SerializedName

@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCSignatureCommitments(
    @SerializedName("commitments")
    val commitments: Array<MPCSignatureCommitment> = emptyArray()
) {
    /**
     * Serialized as txid. Gson writes this field directly, so only a setter call pushes the id
     * into the elements. It is declared in the body, so equals and hashCode ignore it.
     */
    @SerializedName("txid")
    var keyId: String = ""
        set(value) {
            field = value
            commitments.forEach {
                it.keyId = value
            }
        }

    fun isValid(): Boolean {
        // An empty array returns true. After one element fails, isValid is still called on the
        // remaining elements.
        return commitments.fold(true) { left, right ->
            left && right.isValid()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCSignatureCommitments

        if (!commitments.contentEquals(other.commitments)) return false

        return true
    }

    override fun hashCode(): Int {
        return commitments.contentHashCode()
    }
}
