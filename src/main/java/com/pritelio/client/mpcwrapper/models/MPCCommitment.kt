package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/**
 * MPCCommitment Class is used as a Kotlin Data Object
 * @property commitment hex String.
 * @property salt hex String.
 */
@Keep
data class MPCCommitment(
    @SerializedName("commitment")
    val commitment: String = "",
    @SerializedName("salt")
    val salt: String = ""
){

    /**
     * Method used to check the MPCCommitment Data
     * @return true if commitment or salt is empty
     */
    fun isEmpty(): Boolean =
        commitment.isEmpty() || salt.isEmpty()

    /**
     * Method used to convert the hex data to raw bytes
     * @return salt + commitment
     */
    fun  toSeralizedData(): ByteArray {
        // Salt bytes come first and commitment bytes follow, so swapping the operands changes the
        // serialized layout. An empty salt leaves only the commitment bytes.
        return salt.fromHexToBinaryArray() +  commitment.fromHexToBinaryArray()
    }
}
