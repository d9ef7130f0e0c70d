/*
 * Holds validation data rows received as JSON and extracts single values from them as bytes. Each
 * row is a map. A key is either plain or names one nested level as "outer.inner". A missing key,
 * wrong type or bad index yields an empty array and a warning log.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.pritelio.logger.Logger
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

@Keep
@ExcludeFromJacocoGeneratedReport
data class MPCValidationData(@SerializedName("txid") val txId: String = "",
                             @SerializedName("validation_data") val validationData: ArrayList<HashMap<String, Any>> = arrayListOf()) {
    @SerializedName("keyid") var keyId = ""

    fun count(): Int {
        return validationData.size
    }

    @Keep
    fun getSerializedData(index: Int, key: String): ByteArray {
        return try {
            val items = validationData[index]
            // For example, "a.b" splits into [a, b] and reads items["a"]["b"]. Any parts after the
            // second are ignored.
            val split = key.split(".")
            when (split.size) {
                0 -> byteArrayOf()
                1 -> (items[key] as String).fromHexToBinaryArray()
                else -> (((items[split[0]]) as LinkedTreeMap<String, String>)[split[1]] as String).fromHexToBinaryArray()
            }
        } catch (exception: Exception) {
            Logger.w("unable to get validation data for key: $key")
            byteArrayOf()
        }
    }

    /**
     * Only the number of rows is checked, not their contents.
     */
    fun isValid(): Boolean {
        return validationData.size > 0
    }
}
