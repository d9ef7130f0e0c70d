/*
 * Gson-mapped model for a list of decommitments and a hex ack string. Setting keyId copies it into
 * every decommitment, and isValid needs each decommitment to be non-empty. The helpers turn the
 * ack into bytes and collect each decommitment's gamma or w proof bytes in list order.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCSignatureDecommitments(
    @SerializedName("decommitments")
    val decommitments: ArrayList<MPCDecommitment> = ArrayList(),
    @SerializedName("ack")
    val ack: String = ""
) {

    @SerializedName("keyid")
    var keyId: String = ""
        set(value) {
            field = value

            decommitments.forEach { decommitment ->
                decommitment.keyId = value
            }
        }

    fun isValid(): Boolean {

        // An empty list counts as valid.
        return decommitments.fold(true) { left, right ->
            val isValid = !right.isEmpty()
            left && isValid
        }
    }

    fun serializedAck(): ByteArray {
        return ack.fromHexToBinaryArray()
    }

    /**
     * The result has one entry per decommitment, at the same index.
     */
    fun serializedGammaProof(): Array<ByteArray> {
        return decommitments.map {
            it.serializedGammaProof()
        }.toTypedArray()
    }

    fun serializedWProof(): Array<ByteArray> {
        return decommitments.map {
            it.serializedWProof()
        }.toTypedArray()
    }
}
