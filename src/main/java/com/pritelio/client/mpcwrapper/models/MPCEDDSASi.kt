/*
 * Wraps the si strings and a key id from JSON. A non-empty list counts as valid, and
 * toSerializedData maps each string in order through fromHexToBinaryArray.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCEDDSASi(
    @SerializedName("si")
    val si: ArrayList<String> = arrayListOf(),
    @SerializedName("keyid")
    var keyId: String = "",
) {

    fun isValid(): Boolean {
        return si.isNotEmpty()
    }

    @Keep
    fun toSerializedData(): Array<ByteArray> {
        return si.map { it.fromHexToBinaryArray() }.toTypedArray()
    }
}
