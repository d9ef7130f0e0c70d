package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The nested "metadata" of a payload: the metadata string and the signatures over it.
 */
@Keep
data class HasMetaDataSignature(
    @SerializedName("txMetaData")
    val txMetaData: String? = null,
    @SerializedName("txMetaDataSignatures")
    val metadataSignatures: ArrayList<MetadataSignature>? = null
)
