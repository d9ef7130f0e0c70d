/*
 * Holds hex proof and share text for one key. Each method decodes afresh per call. keyId is
 * mutable so MPCRecipientShare can set it.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCShare(
    @SerializedName("keyid") var keyId: String = "",
    @SerializedName("proof") val proof: String = "",
    @SerializedName("share") val share: String = ""
) {

    fun serializedProof() = proof.fromHexToBinaryArray()

    fun serializedShare() = share.fromHexToBinaryArray()

}
