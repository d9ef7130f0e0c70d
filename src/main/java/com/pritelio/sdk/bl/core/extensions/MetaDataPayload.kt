/*
 * Reads metadata and its signatures from either flat metaData/metaDataSignatures fields or a
 * nested "metadata" object.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class MetaDataPayload(
    @SerializedName("metaData")
    private val metaData: String = "",
    @SerializedName("metaDataSignatures")
    private val metaDataSignatures: ArrayList<MetadataSignature> = arrayListOf(),
    @SerializedName("metadata")
    private val metadataSignature: HasMetaDataSignature? = null
) {
    /**
     * Top-level metaData wins unless it is blank, and the default empty string falls through to
     * the nested txMetaData.
     */
    val metadata: String? get() = if (this.metaData.isNullOrBlank()) {
        metadataSignature?.txMetaData
    } else {
        this.metaData
    }

    /**
     * Whenever the nested object is present, its list wins even if the flat list is filled.
     */
    val signature: ArrayList<MetadataSignature>? get() = if (metadataSignature != null) metadataSignature.metadataSignatures else metaDataSignatures
}
