/*
 * Wraps a CMPDecommitment with its key id and a hex ack, and turns each hex string into raw bytes
 * with fromHexToBinaryArray. Validity depends only on the inner decommitment, so keyId and ack are
 * never checked.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class CMPDecommitments(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("decommitment")
    val decommitment: CMPDecommitment = CMPDecommitment(),
    @SerializedName("ack")
    val ack: String = ""
) {

    fun isValid(): Boolean = decommitment.isValid()

    /**
     * The ack is converted as it stands, because isValid does not look at ack.
     */
    @Keep
    fun serializedAck(): ByteArray = ack.fromHexToBinaryArray()

    /**
     * These getters read the nested decommitment fields, and isValid checks only that those fields
     * are non-blank before they are converted.
     */
    @Keep
    fun serializedPaillierPublicKey(): ByteArray = decommitment.paillier_public_key.fromHexToBinaryArray()

    @Keep
    fun serializedR(): ByteArray = decommitment.R.fromHexToBinaryArray()

    @Keep
    fun serializedRingPedersenPublicKey(): ByteArray = decommitment.ring_pedersen_public_key.fromHexToBinaryArray()

    @Keep
    fun serializedSeed(): ByteArray = decommitment.seed.fromHexToBinaryArray()

    @Keep
    fun serializedX(): ByteArray = decommitment.X.fromHexToBinaryArray()
}
