package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Encrypted CMP Key.
 *
 * @param key the encrypted share of the key for the current device
 * @param auxiliaryKeys the encrypted auxiliary keys, will be used for the CMP algorithm
 * @param metadata the metadata of the key
 */
@Keep
data class CMPBody(
    @SerializedName("key")
    val key: String = "",
    @SerializedName("auxiliaryKeys")
    val auxiliaryKeys: String = "",
    @SerializedName("metadata")
    val metadata: String = ""
)
