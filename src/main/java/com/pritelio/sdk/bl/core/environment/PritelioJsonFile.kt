/*
 * Maps pritelio_data.json keys to fields for Gson. The JSON key LOG_TAG fills logTag, and
 * isDefault defaults to false.
 */
package com.pritelio.sdk.bl.core.environment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PritelioJsonFile(
    @SerializedName("LOG_TAG") val logTag: String? = null,
    @SerializedName("envIndicator") val envIndicator: String? = null,
    @SerializedName("isDefault") val isDefault: Boolean = false
)
