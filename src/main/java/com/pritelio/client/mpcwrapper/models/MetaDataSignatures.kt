/*
 * One signature entry of MPCTransactionMetaData.txMetaDataSignatures. All its fields default to
 * empty strings.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class MetaDataSignatures(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("signature") val signature: String = ""
) : Serializable
