package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/**
 * MPCDeltas Class is used as a Kotlin Data Object
 * @property keyId String.
 * @property deltas list of hex Strings.
 */
@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCDeltas(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("deltas")
    val deltas: ArrayList<String> = ArrayList()
){
    /**
     * Method used to Validate the data in MPCDeltas object
     * @return returns true if no delta is empty
     */
    fun isValid() = deltas.none { it.isEmpty() }

    /**
     * Method used to convert the hex deltas to arrays of raw bytes
     * @return array of byte arrays
     */
    @Keep
    fun serializedDeltas(): Array<ByteArray> {
        // One byte array per hex string, kept in list order. An empty list yields an empty array,
        // and isValid also returns true for it, since none holds on empty.
        return deltas.map {
            it.fromHexToBinaryArray()
        }.toTypedArray()
    }
}
