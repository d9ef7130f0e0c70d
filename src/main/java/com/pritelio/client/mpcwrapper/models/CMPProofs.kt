/*
 * Pairs a CMPProof with a key id and turns each proof string into bytes through
 * fromHexToBinaryArray, where the MtA models use Base64 instead. isValid defers to the inner
 * proof, so a missing "proofs" field leaves empty strings and gives false.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class CMPProofs(
    @SerializedName("proofs")
    val proofs: CMPProof = CMPProof(),
    @SerializedName("keyid")
    var keyId: String = ""
) {
    val isValid: Boolean
        get() = proofs.isValid

    @Keep
    fun seralizedRingPedersenZKP(): ByteArray = proofs.ring_pedersen_param_zkp.fromHexToBinaryArray()

    @Keep
    fun serializedPaillierBlumZKP(): ByteArray = proofs.paillier_blum_zkp.fromHexToBinaryArray()

    @Keep
    fun serializedSchnorrS(): ByteArray = proofs.schnorr_s.fromHexToBinaryArray()

}
