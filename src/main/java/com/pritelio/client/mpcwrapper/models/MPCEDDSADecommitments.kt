/*
 * Carries the Rs strings and a key id from JSON. isValid only checks that the list is non-empty,
 * and toSerializedData converts each string with fromHexToBinaryArray in list order.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCEDDSADecommitments(
    @SerializedName("Rs")
    val rs: ArrayList<String> = arrayListOf(),
    @SerializedName("keyid")
    var keyId: String = "",
) {

    @Keep
    fun isValid(): Boolean {
        return rs.isNotEmpty()
    }

    @Keep
    fun toSerializedData(): Array<ByteArray> {
        return rs.map { it.fromHexToBinaryArray() }.toTypedArray()
    }
}
