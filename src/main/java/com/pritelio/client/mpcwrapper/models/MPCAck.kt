package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/**
 * MPCAck Class is used as a Kotlin Data Object
 * @property ack - hex String.
 * @property keyId - String.
 * @property algorithm - Int.
 */

@ExcludeFromJacocoGeneratedReport
@Keep
data class MPCAck(
    @SerializedName("ack")
    val ack: String = "",
    @SerializedName("keyid")
    val keyId: String = "",
    @SerializedName("algorithm")
    val algorithm: Int = 0
){

    /**
     * Method used to convert the hex ack to raw bytes
     * @return ack
     */
    fun  toSeralizedData(): ByteArray
        = ack.fromHexToBinaryArray()
}
