package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/**
 * MPCDecommitment Class is used as a Kotlin Data Object
 * @property keyId String.
 * @property gammaProof String.
 * @property wProof String.
 */
@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCDecommitment(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("gamma_proof")
    val gammaProof: String = "",
    @SerializedName("w_proof")
    val wProof: String = ""

){

    /**
     * Method used to check the MPCDecommitment Data
     * @return true if gammaProof or wProof is empty
     */
    fun isEmpty(): Boolean =
        gammaProof.isEmpty() || wProof.isEmpty()

    /**
     * Method used to convert the hex gammaProof to raw bytes
     * @return gammaProof
     */
    @Keep
    fun  serializedGammaProof(): ByteArray = gammaProof.fromHexToBinaryArray()

    /**
     * Method used to convert the hex wProof to raw bytes
     * @return wProof
     */
    @Keep
    fun  serializedWProof(): ByteArray = wProof.fromHexToBinaryArray()
}
