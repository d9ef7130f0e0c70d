/*
 * Models one MtA reply: a key id plus the two strings from k_to_gamma_MtA__msg2 and
 * k_to_w_MtA__msg2, each turned into bytes by fromHexToBinaryArray when asked.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
@ExcludeFromJacocoGeneratedReport
data class MPCMTA(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("k_to_gamma_MtA__msg2")
    val gammaMta: String = "",
    @SerializedName("k_to_w_MtA__msg2")
    val wMta: String = ""
) {
    /**
     * True if either message is blank, so a reply counts only when both parts are filled.
     */
    fun isEmpty(): Boolean {
        return gammaMta.isEmpty() || wMta.isEmpty()
    }

    @Keep
    fun serializedGammaMta(): ByteArray {
        return gammaMta.fromHexToBinaryArray()
    }

    @Keep
    fun serializedWMta(): ByteArray {
        return wMta.fromHexToBinaryArray()
    }
}
