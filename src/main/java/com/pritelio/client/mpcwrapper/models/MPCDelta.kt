package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/**
 * MPCDelta Class is used as a Kotlin Data Object
 * @property keyId String.
 * @property delta String.
 */
@Keep
data class MPCDelta(
    @SerializedName("keyid")
    val keyId: String = "",
    @SerializedName("delta")
    val delta: String = ""
) {

    /**
     * Converts the hex delta to raw bytes
     */
    @Keep
    fun serializedDelta(): ByteArray = delta.fromHexToBinaryArray()
}
