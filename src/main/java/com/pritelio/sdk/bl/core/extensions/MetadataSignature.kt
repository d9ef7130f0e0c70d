/*
 * One metadata signature entry; verifyMetadataSignature picks it by id and decodes signature from
 * hex.
 */
package com.pritelio.sdk.bl.core.extensions

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class MetadataSignature(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: String,

    @SerializedName("signature")
    val signature: String
)
