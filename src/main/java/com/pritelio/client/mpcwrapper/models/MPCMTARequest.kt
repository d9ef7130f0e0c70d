/*
 * Bundles the Paillier key, its two proofs and the MtA messages of one request read from JSON.
 * Each hex field is exposed as bytes through fromHexToBinaryArray.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
@ExcludeFromJacocoGeneratedReport
data class MPCMTARequest(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("paillier_coprime_zkp")
    val paillier_coprime_zkp: String = "",
    @SerializedName("paillier_factorization_zkpok")
    val paillier_factorization_zkpok: MPCCoordinate = MPCCoordinate(),
    @SerializedName("paillier_public_key")
    val paillier_public_key: String = "",
    @SerializedName("MtA_messages")
    val mtaMessages: ArrayList<String> = arrayListOf(),
) {

    /**
     * All four fields must be filled, and the factorization proof leaves its own check to
     * MPCCoordinate.isEmpty.
     */
    fun isValid(): Boolean {
        return paillier_coprime_zkp.isNotEmpty() && !paillier_factorization_zkpok.isEmpty() && paillier_public_key.isNotEmpty() && mtaMessages.isNotEmpty()
    }

    fun serializedCoprime(): ByteArray {
        return paillier_coprime_zkp.fromHexToBinaryArray()
    }

    /**
     * Converts the messages one by one, so the byte arrays keep the order of the JSON array.
     */
    fun serializedMtaMessages(): Array<ByteArray> {
        return mtaMessages.map { it.fromHexToBinaryArray() }.toTypedArray()
    }

    fun serializedPublicKey(): ByteArray {
        return paillier_public_key.fromHexToBinaryArray()
    }

    /**
     * X and Y are read from the two fields of the factorization proof coordinate.
     */
    fun serializedX(): ByteArray {
        return paillier_factorization_zkpok.x.fromHexToBinaryArray()
    }

    fun serializedY(): ByteArray {
        return paillier_factorization_zkpok.y.fromHexToBinaryArray()
    }
}
